/*
 * Invitation presenter contract: a UserBinder-bound presenter that can also resend a member's
 * invitation.
 */
package app.workflow

import app.mvp.Presenter
import app.model2.BoardUser
import app.model2.UserBinder

interface InvitationPresenter : Presenter<InvitationView, UserBinder> {
    fun resendInvitation(member: BoardUser)
}
