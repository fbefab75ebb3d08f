/*
 * Handles authorization links with action "register" or "login". For register, it first loads the
 * group for the URI host and stores it in groupObject. Next it decodes the invitation token. When
 * a viewToken is present it reads the board member to fill in a missing email. Finally
 * GroupMemberCallback picks signup, login, add-account, conflict dialogs or continuing the linked
 * flow. For login, it asks OfficeSettingsLoader to duplicate the access token, falls back to the
 * original token, and passes the resulting LoginData to the LoginCallback. Nested callbacks reach
 * back through the handler for groupObject, loginClient, uri, handleFlow and the LoginCallback.
 */
package com.belrazo.mepwl.integration

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import app.activity.ActivityStack
import app.interactor.Callback2
import app.interactor.MyProfileInteractorImpl
import app.interactor.OfficeSettingsLoader
import app.interactor.ResultCallback
import app.link.LinkHandler
import meet.MeetLinkBuilder
import app.model2.AccountEntity
import app.model2.BoardUser
import app.model2.Group2
import app.model2.GroupMember
import app.model2.OrgConfig
import app.res.AppRegistry
import app.util2.ActivityAction
import app.util2.ActivityWatcher
import app.workspace.MepCoreManager
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.login.LoginData
import com.belrazo.util.Log

/**
 * This class is to handle the register/login action for authorization.
 */
class IntegrationLinkHandler(uri: Uri, private val callback: LinkRouter.LoginCallback) : LinkHandler(uri) {
    /**
     * Shared with the nested callbacks: DuplicateTokenCallback's request and UserTokenCallback's
     * board-member lookup both go through handler.loginClient.
     */
    private val loginClient = OfficeSettingsLoader()
    /**
     * Set only when the group load in handleLink succeeds; until then it is null, so every
     * buildSummary call through it yields a null org.
     */
    private var groupObject: Group2? = null

    companion object LinkValidator {
        private val TAG = IntegrationLinkHandler::class.java.simpleName

        /**
         * Register needs a non-empty token and login needs a non-empty access_token; any other or
         * absent action fails. Example: "?action=login&token=x" returns false because access_token
         * is missing.
         */
        fun isValidUri(uri: Uri): Boolean {
            val action = uri.getQueryParameter("action")
            if (action == "register") {
                val invitationToken = uri.getQueryParameter("token")
                return !TextUtils.isEmpty(invitationToken)
            } else if (action == "login") {
                val accessToken = uri.getQueryParameter("access_token")
                return !TextUtils.isEmpty(accessToken)
            }
            return false
        }
    }

    override fun canHandle(): Boolean {
        return isValidUri(uri)
    }

    /**
     * canHandle must have passed first, because the later !! on the host and token assume the
     * parameters it checked.
     */
    override fun handleLink(groupObject: Group2?) {
        Log.d(TAG, "handleLink()")

        val action = uri.getQueryParameter("action")
        if (action == "register") {
            val shortname = uri.getQueryParameter("token")
            val domain = uri.host

            // get group object
            val groupManager = MepCoreManager.getInstance().groupManager
            // Loading stays visible across the whole asynchronous chain; it is hidden in
            // GroupMemberCallback or in the group-load onError below.
            callback.showLoading()
            // Built before the group loads so it keeps the host and the invitation token (named
            // shortname here) for the final decision step.
            val groupCallback = GroupMemberCallback(domain, this, shortname)
            groupManager.loadGroup(domain!!, false, object : ResultCallback<Group2> {
                override fun onCompleted(response: Group2) {
                    Log.d(TAG, "retrieveMockGroup() onCompleted")
                    this@IntegrationLinkHandler.groupObject = response
                    // Runs only after groupObject is assigned, so the summaries built later in
                    // GroupMemberCallback see the loaded group.
                    checkTokenValid(uri, groupCallback)
                }

                // A group-load failure reports onFailed, unlike token-decoding failures, which
                // open the invalid-link screen and call finish.
                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "retrieveMockGroup() onError, errorCode={}, message={}", errorCode, message)
                    callback.hideLoading()
                    callback.onFailed()
                }
            })
        } else if (action == "login") {
            val accessToken = uri.getQueryParameter("access_token")
            // The domain is set now and the access token later, in DuplicateTokenCallback, once
            // duplication answers or fails.
            val loginData = LoginData(LoginData.TYPE_ACCESS_TOKEN)
            loginData.domain = uri.host
            loginClient.duplicateUserToken(uri.host, accessToken, DuplicateTokenCallback(loginData, accessToken, this))
        }
    }

    /**
     * This is to check the invitation token is still valid. If it is valid, will get the [GroupMember].
     */
    private fun checkTokenValid(uri: Uri, callback: ResultCallback<GroupMember?>) {
        Log.d(TAG, "checkTokenValid()")
        val originLogin = uri.host
        val invitationToken = uri.getQueryParameter("token")

        val userCallback = UserTokenCallback(uri, callback, this, originLogin)
        // invitationToken!! relies on isValidUri having required a non-empty token for register
        // links.
        MyProfileInteractorImpl.decodeInvitationToken(originLogin, invitationToken!!, userCallback)
    }

    /**
     * Launches only when the flow parameter is non-empty; object_seq and object_type are passed on
     * even when they are null.
     */
    private fun handleFlow() {
        val flow = uri.getQueryParameter("flow")
        val objectType = uri.getQueryParameter("object_type")
        val objectId = uri.getQueryParameter("object_seq")
        if (!TextUtils.isEmpty(flow)) {
            FlowLauncher(callback).launch(flow!!, objectId, objectType)
        }
    }

    /**
     * This callback is to continue the flow after the [GroupMember] is got.
     */
    private class GroupMemberCallback(
        private val domain: String?,
        private val handler: IntegrationLinkHandler,
        private val token: String?,
    ) : ResultCallback<GroupMember?> {

        /**
         * Multi-account path. If no account exists for the domain, the add-account or login screen
         * opens, depending on account management. If the existing account belongs to the same
         * user, the flow continues when the domain is logged in; otherwise a conflict dialog
         * opens. A different user gets an error dialog naming the conflicting account's initials.
         */
        private fun handleExistingAccount(member: GroupMember) {
            val accountManager: AccountManager = AccountManager.getInstance()
            val existingEntity = accountManager.findAccountByDomain(domain)
            if (existingEntity == null) {
                // the domain is absent for current account list.
                if (AppRegistry.isAccountManagementEnabled()) {
                    domain?.let {
                        val org = handler.groupObject?.buildSummary()
                        MoxoSchemeActivity.navigateToAddAccount(it, org, member.email, member.phoneNumber, false, handler.uri)
                    }
                } else {
                    domain?.let {
                        MoxoSchemeActivity.navigateToLogin(it, handler.groupObject?.buildSummary(), handler.uri, member.email, member.phoneNumber)
                    }
                }
                // Runs even when domain is null and no navigation happened.
                handler.callback.finish()
            } else {
                // check whether the member is the user of the existing account
                if (member.userId.equals(existingEntity.userId)) {
                    // This statement asserts the domain is non-null, throwing NullPointerException
                    // otherwise, and smart-casts it for isDomainLoggedIn.
                    domain!!
                    return if (MeetLinkBuilder.isDomainLoggedIn(domain)) {
                        handler.handleFlow()
                        handler.callback.finish()
                    } else {
                        // Here finish is not called directly; the DialogActionCallback handlers
                        // call finish or onFailed.
                        showAccountDialog(existingEntity)
                    }
                } else {
                    val pendingEntity = accountManager.findConflictingAccount(domain)
                    val name = pendingEntity?.initials
                    // Any button finishes; only the positive button also links the existing
                    // account.
                    MoxoSchemeActivity.showErrorDialog(name, DialogInterface.OnClickListener { _, which ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            domain!!
                            bindAccount(existingEntity, domain, member.email, member.phoneNumber)
                        }
                        handler.callback.finish()
                    })
                }
            }
        }

        /**
         * Single-account path. With account management off, the login screen opens for the domain.
         * If the member is the current user, the flow continues. Otherwise a confirmation dialog
         * offers to log out.
         */
        private fun handleMemberWithoutLogin(member: GroupMember) {
            val enabled = AppRegistry.isAccountManagementEnabled()
            if (!enabled) {
                domain?.let {
                    MoxoSchemeActivity.navigateToLogin(it, handler.groupObject?.buildSummary(), handler.uri, member.email, member.phoneNumber)
                }
                handler.callback.finish()
            } else {
                if (member.isMyself) {
                    handler.handleFlow()
                    handler.callback.finish()
                } else {
                    // on confirmation, log out first and then go to login
                    val pendingEntity = AccountManager.getInstance().findConflictingAccount(domain)
                    val name = pendingEntity?.initials
                    val org = handler.groupObject?.buildSummary()
                    MoxoSchemeActivity.showErrorDialog(name, DialogInterface.OnClickListener { _, which ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Logout comes first; SchemeLaunchCallback opens the login screen only
                            // after logout completes, and only once an activity is active.
                            AppRegistry.logout(SchemeLaunchCallback(domain, org, handler, member))
                        }
                        handler.callback.finish()
                    })
                }
            }
        }

        /**
         * Outcomes of linkAccount are routed to AccountSelectionListener, which carries the
         * member's email and phone to the next screen.
         */
        private fun bindAccount(existingEntity: AccountEntity, domain: String, email: String?, phone: String?) {
            val org = handler.groupObject?.buildSummary()
            AccountManager.getInstance().linkAccount(
                existingEntity,
                AccountSelectionListener(domain, org, email, phone, handler)
            )
        }

        private fun showAccountDialog(existingEntity: AccountEntity) {
            // Without a current activity, no dialog is shown and nothing further happens.
            val topActivity = ActivityStack.getInstance().currentActivity ?: return
            val org = handler.groupObject?.buildSummary()
            MeetLinkBuilder.showConflictDialog(
                topActivity,
                existingEntity,
                DialogActionCallback(handler, existingEntity, org)
            )
        }

        /**
         * Checks run in order: a null or disabled member opens the invalid-link screen, a pending
         * member goes to signup, and any other member takes the multi-account or single-account
         * path.
         */
        override fun onCompleted(groupMember: GroupMember?) {
            handler.callback.hideLoading()
            if (groupMember != null && !groupMember.isDisabled) { // Get the remote GroupMember instance.
                if (groupMember.isPending) {
                    Log.i(TAG, "Group member is pending")
                    val org = handler.groupObject?.buildSummary()
                    // token!! holds for register links because isValidUri required a non-empty
                    // token.
                    MoxoSchemeActivity.navigateToSignup(groupMember.email, org, token!!, groupMember, null, handler.uri)
                    handler.callback.finish()
                } else {
                    if (MeetLinkBuilder.isMultiAccountEnabled()) {
                        handleExistingAccount(groupMember)
                    } else {
                        handleMemberWithoutLogin(groupMember)
                    }
                }
            } else {
                Log.w(TAG, "Group member is null or disabled")
                MoxoSchemeActivity.openInvalidLinkFragment()
                handler.callback.finish()
            }
        }

        /**
         * A decoding failure is treated like an invalid link, not like the group-load failure.
         */
        override fun onError(errorCode: Int, message: String?) {
            handler.callback.hideLoading()
            MoxoSchemeActivity.openInvalidLinkFragment()
            handler.callback.finish()
        }
    }

    /**
     * Sits between token decoding and GroupMemberCallback. Without a viewToken it forwards the
     * member unchanged. With one, it first reads the board member to fill in a missing email.
     */
    private class UserTokenCallback(
        private val uri: Uri,
        private val callback: ResultCallback<GroupMember?>,
        private val handler: IntegrationLinkHandler,
        private val host: String?,
    ) : ResultCallback<GroupMember?> {

        override fun onCompleted(response: GroupMember?) {
            Log.d(TAG, "decodeUserToken onCompleted")
            val viewToken = uri.getQueryParameter("viewToken")
            if (viewToken.isNullOrEmpty()) {
                callback.onCompleted(response)
            } else {
                handler.loginClient.readBoardMemberByAccessToken(host, viewToken, BoardMemberCallback(response, callback))
            }
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "decodeUserToken onError, errorCode={}, message={}", errorCode, message)
            callback.onError(errorCode, message)
        }
    }

    /**
     * Fills the email only when the member is non-null and its email is null or empty. A failed
     * lookup still forwards the original member, so the chain continues.
     */
    private class BoardMemberCallback(private val member: GroupMember?, private val callback: ResultCallback<GroupMember?>) : ResultCallback<BoardUser?> {
        override fun onCompleted(binderMember: BoardUser?) {
            Log.d(TAG, "readBoardMemberByAccessToken() onCompleted")
            member?.let {
                if (it.email.isNullOrEmpty()) {
                    member.email = binderMember?.email
                }
            }
            callback.onCompleted(member)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "readBoardMemberByAccessToken() onError, errorCode={}, message={}", errorCode, message)
            callback.onCompleted(member)
        }
    }

    /**
     * Each outcome reaches onLoginData. An empty response or an error falls back to the access
     * token taken from the link; otherwise the duplicated token is used.
     */
    private class DuplicateTokenCallback(
        private val loginData: LoginData,
        private val token: String?,
        private val handler: IntegrationLinkHandler,
    ) : ResultCallback<String?> {
        override fun onCompleted(response: String?) {
            if (TextUtils.isEmpty(response)) {
                Log.w(TAG, "duplicateUserToken onError, response is null")
                // fall back to original token.
                loginData.accessToken = token
            } else {
                loginData.accessToken = response
            }
            handler.callback.onLoginData(loginData)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.w(TAG, "duplicateUserToken onError, errorCode=$errorCode, message=$message")
            // fall back to original token.
            loginData.accessToken = token
            handler.callback.onLoginData(loginData)
        }
    }

    /**
     * Each choice ends in finish, except onError, which reports onFailed.
     */
    private class DialogActionCallback(
        private val handler: IntegrationLinkHandler,
        private val account: AccountEntity,
        private val org: OrgConfig?,
    ) : MeetLinkBuilder.DialogListener() {

        /**
         * Navigation to add-account happens only on the neutral button; the other buttons just
         * finish.
         */
        override fun onAddAccount() {
            val listener = DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    MoxoSchemeActivity.navigateToAddAccount(account.domain, org, account.email, account.phoneNumber, true, handler.uri)
                }
                handler.callback.finish()
            }
            // show the dialog to inform user..
            MeetLinkBuilder.showAddAccountDialog(account, listener)
        }

        override fun onSwitchAccount() {
            // Navigation happens only on the positive button, with the flag set to true, unlike
            // the false passed after linking.
            MeetLinkBuilder.showSwitchAccountDialog(account) { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    MoxoSchemeActivity.navigateToAddAccount(account.domain, org, account.email, account.phoneNumber, true, handler.uri)
                }
                handler.callback.finish()
            }
        }

        override fun onCancel() {
            handler.callback.finish()
        }

        override fun onContinue() {
            // continue the original flow.
            MeetLinkBuilder.setPendingUri(null)
            handler.handleFlow()
            handler.callback.finish()
        }

        override fun onError(errorCode: Int, message: String?) {
            handler.callback.onFailed()
        }
    }

    private class SchemeLaunchCallback(
        private val domain: String?,
        private val org: OrgConfig?,
        private val handler: IntegrationLinkHandler,
        private val member: GroupMember,
    ) : Callback2<Void?> {
        /**
         * Navigation waits until an activity is active, because it runs after logout.
         */
        override fun onCompleted(result: Void?) {
            ActivityWatcher.getInstance().runWhenActive(SchemeLaunchRunnable(domain, org, handler, member))
        }

        override fun onError(errorCode: Int, errorMsg: String) {
        }
    }

    /**
     * The activity argument is not read; the login screen opens only for a non-null domain.
     */
    private class SchemeLaunchRunnable(
        private val domain: String?,
        private val org: OrgConfig?,
        private val handler: IntegrationLinkHandler,
        private val member: GroupMember,
    ) : ActivityAction() {
        override fun onActivity(activity: Activity?) {
            domain?.let {
                MoxoSchemeActivity.navigateToLogin(it, org, handler.uri, member.email, member.phoneNumber)
            }
        }
    }

    /**
     * Added or replaced accounts lead to the add-account screen with the flag set to false, a
     * required login leads to the login screen, and errors report onFailed.
     */
    private class AccountSelectionListener(private val domain: String, private val org: OrgConfig?, private val email: String?, private val phone: String?, private val handler: IntegrationLinkHandler) : AccountManager.AccountCallback {
        override fun onAccountAdded(account: AccountEntity?) {
            MoxoSchemeActivity.navigateToAddAccount(domain, org, email, phone, false, handler.uri)
            handler.callback.finish()
        }

        override fun onAccountReplaced(oldAccount: AccountEntity?, newAccount: AccountEntity?) {
            MoxoSchemeActivity.navigateToAddAccount(domain, org, email, phone, false, handler.uri)
            handler.callback.finish()
        }

        override fun onLoginRequired(account: AccountEntity?) {
            MoxoSchemeActivity.navigateToLogin(domain, org, handler.uri, email, phone)
            handler.callback.finish()
        }

        override fun onError(errorCode: Int, message: String?) {
            handler.callback.onFailed()
        }
    }
}
