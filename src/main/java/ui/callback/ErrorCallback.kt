/*
 * Declares view callbacks that report an error code with its message, a success, or a dismissal.
 */
package ui.callback

import app.mvp.BaseView

interface ErrorCallback : BaseView {
    fun onError(errorCode: Int, errorMsg: String)
    fun onSuccess()
    fun onDismiss()
}
