/*
 * Handles password-change links. canHandle accepts a URI only when its action query parameter is
 * "changepass" and its token parameter is non-empty. handleLink sends that token, together with
 * the URI host as the domain, to the notification interactor for decoding. A null or disabled
 * member, or a decoding error, opens the invalid-link screen. Otherwise the set-new-password
 * screen opens with the token and the member's email. The listener's onHandled runs after
 * navigation in both cases.
 */
package com.belrazo.mepwl.integration

import android.net.Uri
import android.text.TextUtils
import app.core.InteractorFactory
import app.interactor.ResultCallback
import app.link.LinkHandler
import app.model2.Group2
import app.model2.GroupMember
import com.belrazo.util.Log

class EmailTokenLinkHandler(uri: Uri, private val callback: LinkHandler.LinkListener) : LinkHandler(uri) {

    override fun canHandle(): Boolean {
        val action = uri.getQueryParameter("action")
        val token = uri.getQueryParameter("token")
        return "changepass" == action && !TextUtils.isEmpty(token)
    }

    override fun handleLink(groupObject: Group2?) {
        val token: String? = uri.getQueryParameter("token")
        val notificationManager = InteractorFactory.getInstance().notificationInteractor
        val domain = uri.host
        // token!! depends on canHandle having been checked first; without a token parameter, this
        // throws NullPointerException before any request is made.
        notificationManager.decodeEmailToken(domain, token!!, object : ResultCallback<GroupMember?> {
            override fun onCompleted(bizGroupMember: GroupMember?) {
                Log.d("UserLinkHandler", "decodeEmailToken() onCompleted, bizGroupMember={}", bizGroupMember)
                if (bizGroupMember == null || bizGroupMember.isDisabled) {
                    MoxoSchemeActivity.openInvalidLinkFragment()
                } else {
                    MoxoSchemeActivity.navigateToSetNewPassword(token, bizGroupMember.email)
                }
                callback.onHandled()
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e("UserLinkHandler", "decodeEmailToken() onError, errorCode={}, message={}", errorCode, message)
                MoxoSchemeActivity.openInvalidLinkFragment()
                callback.onHandled()
            }
        })
    }

    companion object Defaults {
    }
}
