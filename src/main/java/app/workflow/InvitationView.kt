/*
 * Callbacks the invitation presenter uses to report resend results.
 */
package app.workflow

import app.mvp.BaseView

interface InvitationView : BaseView {
    fun showResendSuccess()

    fun enableResend()
}
