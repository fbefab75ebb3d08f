/*
 * Turns a "view" deep link into the matching screen, picking the account and login flow the link
 * needs. verify() and handleLink() check the query parameters, then handleLink() fetches the group
 * for the link's host. GroupObjectCallback, and BoardMemberCallback when a viewToken is present,
 * hand the group summary and the optional member to doHandleLink(). doHandleLink() chooses between
 * opening the object directly, switching account, showing a logout or switch dialog, or going to
 * login or add-account. The nested callbacks share the handler's mUri and mCallback, and most
 * paths end by reporting onLinkHandled, onLinkFailed or onLinkInvalid to that listener.
 */
package com.belrazo.mepwl.integration

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import app.call.util.SessionUtils
import app.interactor.Callback2
import app.chat.transaction.ProcessManager
import app.core.InteractorFactory
import app.interactor.OfficeSettingsLoader
import app.interactor.ResultCallback
import app.link.LinkHandler
import meet.MeetLinkBuilder
import app.model2.AccountEntity
import app.model2.BoardUser
import app.model2.Group2
import app.model2.OrgConfig
import app.model2.UserBinder
import app.res.AppRegistry
import app.res.MepClientInternal
import app.activity.ActivityStack
import app.util2.ActivityAction
import app.util2.ActivityWatcher
import app.workspace.GroupManager
import app.workspace.MepCoreManager
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.login.LoginData
import com.belrazo.util.Log

/**
 * Receives the link and the listener that all progress and outcome calls in this class go to. mUri
 * comes from LinkHandler and is read again by the nested callbacks.
 */
class UriHandler(
    uri: Uri,
    private val mCallback: LoginCallback
) : LinkHandler(uri) {

    /**
     * Extends LinkHandler.LinkListener, which supplies the showProgress, hideProgress and onLink*
     * methods this class calls.
     */
    interface LoginCallback : LinkHandler.LinkListener {
        fun onLoginData(data: LoginData?)
    }

    // Opens the pending link once the switched account's activity is shown
    private class ActivityCallback(uriHandler: UriHandler) : ActivityAction() {
        /**
         * Keeps the handler so that mUri is read when the activity becomes ready, not when the
         * callback is registered.
         */
        private val mUriHandler: UriHandler
        /**
         * If no UriOpener is registered, the callback returns and the link is not reopened.
         */
        override fun onActivityReady(activity: Activity?) {
            val uriOpener: MepClientInternal.UriOpener? = MepClientInternal.getUriOpener()
            if (uriOpener != null) {
                uriOpener.onUri(activity, mUriHandler.mUri)
            }
        }

        init {
            mUriHandler = uriHandler
        }
    }

    /**
     * Runs after AppRegistry.logout() from onSwitchDialogClick. It holds the link's domain, org
     * summary and the member's email and phone, so the login screen opens with them filled in.
     */
    private class DeferredLoginCallback(
        domain: String?,
        orgConfig: OrgConfig?,
        uri: Uri,
        email: String?,
        phoneNumber: String?
    ) :
        Callback2<Void?> {
        private val mDomain: String?
        private val mOrgConfig: OrgConfig?
        private val mUri: Uri
        private val mEmail: String?
        private val mPhoneNumber: String?
        override fun onCompleted(aVoid: Void?) {
            MoxoSchemeActivity.navigateToLogin(mDomain!!, mOrgConfig, mUri, mEmail, mPhoneNumber)
        }

        override fun onError(errorCode: Int, errorMsg: String) {
        }

        init {
            mDomain = domain
            mOrgConfig = orgConfig
            mUri = uri
            mEmail = email
            mPhoneNumber = phoneNumber
        }
    }

    /**
     * Passed to AppRegistry.openChat in handleDirect. It hides the progress shown before
     * queryBinder and reports the chat outcome.
     */
    private class OpenChatCallback(uriHandler: UriHandler) : Callback2<Void?> {
        private val mUriHandler: UriHandler
        override fun onCompleted(aVoid: Void?) {
            mUriHandler.mCallback.hideProgress()
            mUriHandler.mCallback.onLinkHandled()
        }

        override fun onError(errorCode: Int, errorMsg: String?) {
            mUriHandler.mCallback.hideProgress()
            mUriHandler.mCallback.onLinkFailed()
        }

        init {
            mUriHandler = uriHandler
        }
    }

    /**
     * Used by switchToAccount after the user accepts the logout dialog. Both onSameAccount and
     * onSwitched open add-account for the link's domain, onLoginRequired opens login with the
     * link, and onError reports failure.
     */
    private class AccountSwitchListener(
        domain: String?,
        orgConfig: OrgConfig?,
        email: String?,
        phoneNumber: String?,
        uriHandler: UriHandler
    ) :
        AccountManager.SwitchAccountListener {
        private val mDomain: String?
        private val mOrgConfig: OrgConfig?
        private val mEmail: String?
        private val mPhoneNumber: String?
        private val mUriHandler: UriHandler
        override fun onSameAccount(account: AccountEntity?) {
            MoxoSchemeActivity.navigateToAddAccount(
                mDomain,
                mOrgConfig,
                mEmail,
                mPhoneNumber,
                false,
                mUriHandler.mUri
            )
            // Reports handled as soon as navigation starts, so the listener does not wait for the
            // add-account flow to finish.
            mUriHandler.mCallback.onLinkHandled()
        }

        override fun onSwitched(oldAccount: AccountEntity?, newAccount: AccountEntity?) {
            MoxoSchemeActivity.navigateToAddAccount(
                mDomain,
                mOrgConfig,
                mEmail,
                mPhoneNumber,
                false,
                mUriHandler.mUri
            )
            mUriHandler.mCallback.onLinkHandled()
        }

        override fun onLoginRequired(account: AccountEntity?) {
            MoxoSchemeActivity.navigateToLogin(
                mDomain,
                mOrgConfig,
                mUriHandler.mUri,
                mEmail,
                mPhoneNumber
            )
            mUriHandler.mCallback.onLinkHandled()
        }

        override fun onError(errorCode: Int, message: String?) {
            mUriHandler.mCallback.onLinkFailed()
        }

        init {
            mDomain = domain
            mOrgConfig = orgConfig
            mEmail = email
            mPhoneNumber = phoneNumber
            mUriHandler = uriHandler
        }
    }

    /**
     * Receives the group fetched for the link's host. It either resolves the viewToken's member
     * first or goes straight to doHandleLink with no member.
     */
    private class GroupObjectCallback(
        token: String?,
        loader: OfficeSettingsLoader,
        host: String,
        uriHandler: UriHandler
    ) :
        ResultCallback<Group2> {
        private val mToken: String?
        private val mLoader: OfficeSettingsLoader
        /**
         * The link's host, reused as the server for the member lookup.
         */
        private val mHost: String
        private val mUriHandler: UriHandler

        /**
         * Second lookup step, used only when a viewToken exists. It hides the progress that
         * handleLink showed before it calls doHandleLink.
         */
        private class BoardMemberCallback(
            uriHandler: UriHandler,
            group: Group2,
            token: String?
        ) : ResultCallback<BoardUser?> {
            private val mUriHandler: UriHandler
            private val mGroup: Group2
            private val mToken: String?
            override fun onCompleted(member: BoardUser?) {
                Log.d(TAG, "readBoardMemberByAccessToken() onCompleted")
                mUriHandler.mCallback.hideProgress()
                val orgConfig: OrgConfig? = mGroup.buildSummary()
                mUriHandler.doHandleLink(orgConfig, member, mToken, mUriHandler.mUri)
            }

            /**
             * A failed member lookup does not fail the link. It retries the decision as if there
             * were no viewToken by passing a null member and a null token.
             */
            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    TAG, "readBoardMemberByAccessToken() onError, errorCode={}, message={}",
                    errorCode,
                    message
                )
                mUriHandler.mCallback.hideProgress()
                val orgConfig: OrgConfig? = mGroup.buildSummary()
                // A null token makes doHandleLink skip the token branch and use the account or
                // login branches.
                mUriHandler.doHandleLink(orgConfig, null, null, mUriHandler.mUri)
            }

            init {
                mUriHandler = uriHandler
                mGroup = group
                mToken = token
            }
        }

        override fun onCompleted(group: Group2) {
            // Example: ?action=view&id=B1&viewToken=T reads the member for T on the host, while
            // ?action=view&id=B1 goes on at once with a null member.
            if (!mToken.isNullOrEmpty()) {
                mLoader.readBoardMemberByAccessToken(
                    mHost,
                    mToken,
                    BoardMemberCallback(mUriHandler, group, mToken)
                )
            } else {
                mUriHandler.mCallback.hideProgress()
                val orgConfig: OrgConfig? = group.buildSummary()
                mUriHandler.doHandleLink(orgConfig, null, null, mUriHandler.mUri)
            }
        }

        /**
         * A host whose group cannot be fetched makes the whole link invalid rather than failed.
         */
        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "retrieveMockGroup() onError, errorCode={}, message={}", errorCode, message)
            mUriHandler.mCallback.hideProgress()
            mUriHandler.mCallback.onLinkInvalid()
        }

        init {
            mToken = token
            mLoader = loader
            mHost = host
            mUriHandler = uriHandler
        }
    }

    /**
     * Checks the same rules as verify() except the action. With object_type set, both id and
     * object_seq are required; otherwise id alone is enough. Example: id=B1&object_type=step
     * without object_seq is reported invalid before any network call.
     */
    override fun handleLink(groupObject: Group2?) {
        Log.d(TAG, "handleLink...")
        val manager: GroupManager = MepCoreManager.getInstance().getGroupManager()
        val loader = OfficeSettingsLoader()
        val host = mUri.host
        val objId = mUri.getQueryParameter("id")
        val objType = mUri.getQueryParameter("object_type")
        val objSequence = mUri.getQueryParameter("object_seq")
        val token = mUri.getQueryParameter("viewToken")
        if (!TextUtils.isEmpty(objType)) {
            if (TextUtils.isEmpty(objId) || TextUtils.isEmpty(objSequence)) {
                mCallback.onLinkInvalid()
                return
            }
        } else if (TextUtils.isEmpty(objId)) {
            mCallback.onLinkInvalid()
            return
        }
        // Progress shown here is hidden by GroupObjectCallback or BoardMemberCallback on every
        // branch they take.
        mCallback.showProgress()
        manager.fetchGroup(host!!, GroupObjectCallback(token, loader, host, this))
    }

    /**
     * Example: action=view&id=B1 passes, and action=view&object_type=step&id=B1 fails because
     * object_seq is missing. The action check is an exact, case-sensitive match, so action=View
     * fails.
     */
    override fun verify(): Boolean {
        val action = mUri.getQueryParameter("action")
        var verified = "view" == action
        if (!verified) return false
        val objType = mUri.getQueryParameter("object_type")
        verified = if (!TextUtils.isEmpty(objType)) {
            !TextUtils.isEmpty(mUri.getQueryParameter("id")) && !TextUtils.isEmpty(
                mUri.getQueryParameter("object_seq")
            )
        } else {
            !TextUtils.isEmpty(mUri.getQueryParameter("id"))
        }
        return verified
    }

    /**
     * Decides in a fixed order: a non-empty viewToken first, then multi-account mode, then a plain
     * logged-in session, and otherwise login. The token branch compares the link's member with the
     * signed-in user before it opens anything.
     */
    private fun doHandleLink(
        groupObject: OrgConfig?,
        member: BoardUser?,
        token: String?,
        uri: Uri
    ) {
        val host = uri.host
        val objId = uri.getQueryParameter("id")
        val objType = uri.getQueryParameter("object_type")
        val objSequence = uri.getQueryParameter("object_seq")
        val txId = uri.getQueryParameter("transaction_id")
        // The account is looked up by the link's host, so a session on another domain counts as no
        // account here.
        val account = AccountManager.getInstance().getLoggedInAccount(host)
        when {
            !TextUtils.isEmpty(token) -> {
                Log.i(TAG, "doHandleLink: view token is not empty")
                // A missing member, or one marked deleted, makes the link invalid even when the
                // user is signed in.
                if (member == null || member.isBoardUserDeleted()) {
                    Log.w(TAG, "Binder member is null or disabled")
                    mCallback.onLinkInvalid()
                    return
                }
                // A pending member stops here with no navigation and no listener call.
                if (member.isGroupStatusPending()) {
                    Log.i(TAG, "Binder member is pending")
                    return
                }
                if (MeetLinkBuilder.isMultiAccountEnabled()) {
                    if (account == null) {
                        forwardOrLogin(host, groupObject, uri, member.email, member.phoneNumber)
                        return
                    }
                    // The link opens only when the member's userId equals the signed-in
                    // account's userId. Otherwise the user gets a dialog offering to switch.
                    if (member.userId == account.userId) {
                        Log.i(TAG, "doHandleLink: account exists")
                        // Even with a matching user, the object opens directly only on the active
                        // domain. Otherwise the account must be switched first.
                        if (MeetLinkBuilder.isActiveDomain(host)) {
                            handleDirect(objId!!, txId, objSequence, objType)
                        } else {
                            handleSwitchAccount(account, groupObject)
                        }
                    } else {
                        Log.i(TAG, "doHandleLink: show logout dialog")
                        // The dialog shows the signed-in account's initials. The click is handled
                        // by onLogoutDialogClick with that account and the member's contact data.
                        MoxoSchemeActivity.showErrorDialog(account.initials) { dialog, which ->
                            onLogoutDialogClick(
                                account,
                                host,
                                groupObject,
                                member,
                                dialog,
                                which
                            )
                        }
                    }
                } else {
                    // In single-account mode, any logged-in session is used, and
                    // member.isSignedInUser() decides between opening and offering logout.
                    if (!AppRegistry.isLoggedIn()) {
                        forwardOrLogin(host, groupObject, uri, member.email, member.phoneNumber)
                        return
                    }
                    if (member.isSignedInUser()) {
                        handleDirect(objId!!, txId, objSequence, objType)
                    } else {
                        Log.i(TAG, "doHandleLink: show logout dialog")
                        val email = member.email
                        val phone = member.phoneNumber
                        // Initials can be null when no account is stored for the host. The dialog
                        // still shows in that case.
                        val mobileAccount = AccountManager.getInstance().getAccount(host)
                        val initials = mobileAccount?.initials
                        MoxoSchemeActivity.showErrorDialog(initials) { dialog, which ->
                            onSwitchDialogClick(
                                host,
                                groupObject,
                                uri,
                                email,
                                phone,
                                dialog,
                                which
                            )
                        }
                    }
                }
            }
            // Without a viewToken no member check is made, so any account logged in for the host
            // may open the link.
            MeetLinkBuilder.isMultiAccountEnabled() -> {
                if (account == null) {
                    forwardOrLogin(host, groupObject, uri, null, null)
                    return
                }
                if (MeetLinkBuilder.isActiveDomain(host!!)) {
                    handleDirect(objId!!, txId, objSequence, objType)
                } else {
                    handleSwitchAccount(account, groupObject)
                }
            }
            // Single-account mode without a token opens the object with whatever session is
            // active.
            AppRegistry.isLoggedIn() -> {
                handleDirect(objId!!, txId, objSequence, objType)
            }
            else -> forwardOrLogin(host, groupObject, uri, null, null)
        }
    }

    /**
     * onLinkHandled is reported for both buttons. After a positive click, AccountSwitchListener
     * reports again once the switch resolves.
     */
    private fun onLogoutDialogClick(
        account: AccountEntity,
        host: String?,
        groupObject: OrgConfig?,
        member: BoardUser,
        dialog: DialogInterface?,
        which: Int
    ) {
        //user confirm the logout operation, or cancel
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Switches to the account stored for the host and passes the member's email and phone
            // on to login or add-account.
            switchToAccount(account, host!!, groupObject, member.email, member.phoneNumber)
        }
        mCallback.onLinkHandled()
    }

    /**
     * On confirmation it logs out of the current session, and DeferredLoginCallback then opens
     * login for the link's member.
     */
    private fun onSwitchDialogClick(
        domain: String?,
        groupObject: OrgConfig?,
        uri: Uri,
        email: String?,
        phone: String?,
        dialog: DialogInterface?,
        which: Int
    ) {
        //user confirm the logout operation, or cancel
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Navigation waits for logout to complete. If logout reports an error, nothing further
            // happens.
            AppRegistry.logout(DeferredLoginCallback(domain, groupObject, uri, email, phone))
        }
        mCallback.onLinkHandled()
    }

    /**
     * Wraps AccountManager.switchAccount so that the outcome is routed to AccountSwitchListener
     * with this link's context.
     */
    private fun switchToAccount(
        account: AccountEntity?,
        domain: String?,
        groupObject: OrgConfig?,
        email: String?,
        phone: String?
    ) {
        AccountManager.getInstance().switchAccount(
            account,
            AccountSwitchListener(domain, groupObject, email, phone, this)
        )
    }

    /**
     * A non-empty objType goes to the workflow step. Otherwise transaction_id is tried before the
     * plain binder id. Example: id=B1&transaction_id=T9 checks whether T9 is completed in B1 and
     * opens the transaction only if the check reports true.
     */
    private fun handleDirect(objId: String, txId: String?, objSequence: String?, objType: String?) {
        Log.i(
            TAG,
            "directHandle: binderId=" + objId + ", txId=" + txId + ", objSequence=" + objSequence + ", type=" + objType
        )
        if (!TextUtils.isEmpty(objType)) {
            openWorkFlowStep(objId, objSequence, objType)
        } else {
            mCallback.showProgress()
            if (!TextUtils.isEmpty(txId)) {
                ProcessManager.checkTransactionCompleted(
                    objId,
                    txId,
                    object : ResultCallback<Boolean> {
                        override fun onCompleted(found: Boolean) {
                            mCallback.hideProgress()
                            // A false result is an invalid link, while a call error is a failed
                            // one.
                            if (found) {
                                MoxoSchemeActivity.navigateToTransaction(objId, txId)
                                mCallback.onLinkHandled()
                            } else {
                                mCallback.onLinkInvalid()
                            }
                        }

                        override fun onError(errorCode: Int, message: String) {
                            mCallback.hideProgress()
                            mCallback.onLinkFailed()
                        }
                    })
            } else if (!TextUtils.isEmpty(objId)) {
                mCallback.showProgress()
                InteractorFactory.getInstance().getSessionInteractor()
                    .queryBinder(objId, object : ResultCallback<UserBinder?> {
                        override fun onCompleted(binder: UserBinder?) {
                            // A null binder means the id does not resolve for this user, so the
                            // link is reported invalid rather than failed.
                            if (binder == null) {
                                Log.w(TAG, "queryBinder: invalid binder!")
                                mCallback.hideProgress()
                                mCallback.onLinkInvalid()
                                return
                            }
                            Log.i(TAG, "queryBinder: opening chat...")
                            // Progress stays visible until OpenChatCallback hides it.
                            AppRegistry.openChat(
                                objId,
                                0L,
                                OpenChatCallback(this@UriHandler)
                            )
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            mCallback.hideProgress()
                            mCallback.onLinkFailed()
                        }
                    })
            }
        }
    }

    private fun openWorkFlowStep(binderId: String, objSequence: String?, objType: String?) {
        Log.i(TAG, "handlerOpenWorkFlowStep: ")
        // The handler gets the same listener, so the workflow step path reports its outcome
        // through it.
        WorkflowStepHandler(mCallback).open(binderId, objSequence, objType)
    }

    /**
     * In multi-account mode with an existing session, add-account is used so the current session
     * is kept. Otherwise the login screen opens. Either way the link counts as handled once
     * navigation starts.
     */
    private fun forwardOrLogin(
        domain: String?,
        groupObject: OrgConfig?,
        uri: Uri,
        email: String?,
        phone: String?
    ) {
        Log.d(TAG, "login2Handle: ")
        if (MeetLinkBuilder.isMultiAccountEnabled() && AppRegistry.isLoggedIn()) {
            MoxoSchemeActivity.navigateToAddAccount(
                domain,
                groupObject,
                email,
                phone,
                false,
                uri
            )
        } else {
            MoxoSchemeActivity.navigateToLogin(domain, groupObject, uri, email, phone)
        }
        mCallback.onLinkHandled()
    }

    private fun handleSwitchAccount(account: AccountEntity, groupObject: OrgConfig?) {
        Log.i(TAG, "switchAccount2Handle: ")
        // With no top activity there is nothing to attach the switch to, so it returns without a
        // listener call.
        val activity: Activity = ActivityStack.getInstance().getTopActivity() ?: return
        MeetLinkBuilder.switchAccount(
            activity,
            account,
            object : MeetLinkBuilder.SwitchAccountListener {
                // Login is driven by MeetLinkBuilder, so this only marks the link handled.
                override fun onLoginRequired() {
                    mCallback.onLinkHandled()
                }

                override fun onLogoutRequired() {
                    // Hides any session-timeout prompt before the logout dialog appears.
                    SessionUtils.hideSessionTimeout()
                    MeetLinkBuilder.showLogoutDialog(account) { _, i ->
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            // Only the positive button reopens the link, with the org summary and
                            // true passed to navigateToOpenLink. Any other button just marks the
                            // link handled.
                            MoxoSchemeActivity.navigateToOpenLink(mUri, groupObject, true)
                        }
                        mCallback.onLinkHandled()
                    }
                }

                override fun onSwitchRequired() {
                    // The link is reopened later through ActivityCallback, once the switched
                    // account's activity is ready.
                    ActivityWatcher.getInstance().add(ActivityCallback(this@UriHandler))
                    // Clears the pending account after the watcher is registered.
                    MeetLinkBuilder.setPendingAccount(null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    mCallback.onLinkFailed()
                }

                override fun onCanceled() {
                    MeetLinkBuilder.showCanceledDialog(account) { _, i ->
                        if (i == DialogInterface.BUTTON_NEUTRAL) {
                            MoxoSchemeActivity.navigateToOpenLink(mUri, groupObject, true)
                        }
                        mCallback.onLinkHandled()
                    }
                }
            })
    }

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        private val TAG =
            UriHandler::class.java.simpleName
    }
}
