/*
 * Second step of ensureShareLink when a new view token is created. It turns the token into a view
 * link and stores it as the share link through the forwarding callback. A null token fails with
 * 404, and other errors pass through unchanged.
 */
package binder.members

import app.interactor.Callback
import app.model2.ShareToken

internal class ViewLinkCallback(private val callback: Callback<Void?>, private val viewModel: BinderShareViewModel, private val forwardingCallback: ForwardingCallback) :
    Callback<ShareToken?> {

    override fun onCompleted(token: ShareToken?) {
        if (token == null) {
            callback.onError(404, "empty view token created")
            return
        }
        val url: String = (viewModel.buildViewLink(token.token))
        viewModel.binderInteractor.updateShareLink(url, forwardingCallback)
    }

    override fun onError(errorCode: Int, message: String?) {
        callback.onError(errorCode, message)
    }
}
