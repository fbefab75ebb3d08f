/*
 * Runs the join flow for a group invitation, picking a direct group join, a token-based chat join,
 * or the meet-specific biometric, re-login, login/signup and join-request dialogs. Construction
 * captures the group manager's current group and the stored account for the domain. initialize
 * refreshes groupObject in the background, so a direct join started before the fetch finishes uses
 * the earlier group. Every outcome reaches the UI through the nullable view, so attachView has to
 * run before startJoin. detachView and destroy clear the view, so later callbacks are dropped.
 * isJoinAvailable and isAlreadyJoined branch on the same meet and chat-join switches as startJoin.
 */
package app.groupjoin

import android.app.Activity
import android.content.DialogInterface
import app.call.util.GroupJoinLinkHandler
import app.call.util.SessionUtils
import app.interactor.ResultCallback
import app.model2.AccountEntity
import app.model2.Group2
import app.model2.GroupMember
import app.res.AppRegistry
import app.util2.ActivityAction
import app.util2.ActivityWatcher
import app.workspace.MepCoreManager
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.integration.MoxoSchemeActivity
import com.belrazo.util.Log
import meet.MeetLinkBuilder
import meet.PendingTask

/**
 * A non-null mGroupMember marks a member invitation; in that case mQrToken must be non-null,
 * because attachView and joinDirectly force-unwrap it.
 */
class JoinPresenterImpl(
    private val mDomain: String, private val mQrToken: String?,
    private val mGroupMember: GroupMember?
) : JoinPresenter {

    companion object {
        private val TAG = JoinPresenterImpl::class.java.simpleName
    }

    private var view: JoinView? = null
    /**
     * Starts as the group held at construction and is replaced only when the fetch in initialize
     * succeeds.
     */
    override var groupObject: Group2 = MepCoreManager.getInstance().groupManager.group
        private set
    /**
     * Null when no account is stored for mDomain. In meet mode, null sends startJoin to
     * joinDirectly and makes isJoinAvailable return false.
     */
    private val account = AccountManager.getInstance().getAccount(mDomain)

    override fun attachView(view: JoinView) {
        this.view = view
        if (mGroupMember != null) {
            view.showMemberJoin(mGroupMember, mQrToken!!)
        } else {
            view.showGroupJoin()
        }
    }

    override fun detachView() {
        view = null
    }

    override fun destroy() {
        view = null
    }

    /**
     * The data argument is ignored. A failed fetch is only logged and leaves groupObject
     * unchanged, while a success with a null group throws at the force-unwrap.
     */
    override fun initialize(data: Void?) {
        MepCoreManager.getInstance().groupManager.fetchGroup(
            mDomain,
            object : ResultCallback<Group2> {
                override fun onSuccess(response: Group2?) {
                    groupObject = response!!
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "Can not load group object!")
                }
            })
    }

    /**
     * Example: meet enabled, account present, domain registered and biometrics off. The account
     * status is queried; if the user is logged in, the flow joins by token, and otherwise a reauth
     * dialog appears whose neutral button opens member login.
     */
    override fun startJoin() {
        if (MeetLinkBuilder.isMeetEnabled()) {
            if (account == null) {
                joinDirectly()
            } else {
                if (MeetLinkBuilder.isDomainRegistered(mDomain)) {
                    // Without an attached view or activity there is nowhere to host a dialog, so
                    // the join silently does nothing.
                    if (view?.activity == null) return
                    if (AccountManager.isBiometricEnabled(account.domain)) {
                        SessionUtils.hideSessionTimeout()
                        MeetLinkBuilder.showBiometricConfirm(
                            account
                        ) { _: DialogInterface?, which: Int ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Only the positive button continues. It opens member login with
                                // the biometric prompt flag set.
                                view?.showMemberLogin(
                                    mDomain, account.email, account.phoneNumber,
                                    mQrToken, true
                                )
                            }
                        }
                    } else {
                        account.queryAccountStatus(object : ResultCallback<Void> {
                            override fun onSuccess(response: Void?) {
                                // The status is read only inside the success callback, after the
                                // query has returned.
                                if (account.status == AccountEntity.LoginState.LOGGED_IN) {
                                    joinChatByToken()
                                } else {
                                    MeetLinkBuilder.showReauthDialog(
                                        account
                                    ) { _: DialogInterface?, which: Int ->
                                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                                            view?.showMemberLogin(
                                                mDomain, account.email, account.phoneNumber,
                                                mQrToken, true
                                            )
                                        }
                                    }
                                }
                            }

                            // A failed status query shows its error code, and no dialog appears.
                            override fun onError(errorCode: Int, message: String?) {
                                view?.showError(errorCode)
                            }
                        })
                    }
                } else {
                    // With an account present but the domain unregistered, the user chooses among
                    // login, signup and join request.
                    showJoinOptions()
                }
            }
        } else {
            // When meet is disabled, the chat-join flag decides between a token join and a direct
            // group join.
            if (AppRegistry.isChatJoinEnabled()) {
                joinChatByToken()
            } else {
                joinDirectly()
            }
        }
    }

    /**
     * In meet mode, the member counts as joined when their user id matches the stored account's.
     * Otherwise, they count only when chat join is enabled and the member is flagged as the
     * current user.
     */
    override fun isAlreadyJoined(): Boolean {
        if (MeetLinkBuilder.isMeetEnabled()) {
            if (account != null && account.userId == mGroupMember?.userId) {
                return true
            }
        } else {
            if (AppRegistry.isChatJoinEnabled()) {
                if (mGroupMember?.isMyself == true) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * When meet is disabled and chat join is off, this returns false, even though startJoin would
     * still attempt a direct join.
     */
    override fun isJoinAvailable(): Boolean {
        return if (MeetLinkBuilder.isMeetEnabled()) {
            account != null
        } else {
            AppRegistry.isChatJoinEnabled()
        }
    }

    /**
     * Requires a non-null mQrToken. Loading, success and error events are passed straight to the
     * view.
     */
    private fun joinChatByToken() {
        GroupJoinLinkHandler.acceptInvite(
            mQrToken!!,
            object : GroupJoinLinkHandler.GroupJoinCallback {
                // Being already a member produces no view callback at all.
                override fun onAlreadyMember() {}

                override fun onSuccess(chatId: String) {
                    view?.onChatJoined(chatId)
                }

                override fun onError(errorCode: Int) {
                    view?.showError(errorCode)
                }

                override fun onLoading() {
                    view?.showLoading()
                }

                override fun onLoadingDone() {
                    view?.hideLoading()
                }
            })
    }

    /**
     * Priority is member invitation with its token, then self-signup with no token, then error -1.
     * Nothing happens if no view is attached.
     */
    private fun joinDirectly() {
        view?.let {
            if (mGroupMember != null) {
                it.joinGroup(mDomain, groupObject, mQrToken!!)
            } else if (groupObject.isClientSelfSignupEnabled) {
                it.joinGroup(mDomain, groupObject, null)
            } else {
                it.showError(-1)
            }
        }
    }

    /**
     * This runs only on the startJoin branch where account is non-null, which the force-unwrap
     * below depends on.
     */
    private fun showJoinOptions() {
        val activity = view?.activity ?: return
        MeetLinkBuilder.showJoinOptionsDialog(
            activity,
            account!!,
            object : MeetLinkBuilder.OptionsCallback {
                override fun onLoginSelected() {
                    MeetLinkBuilder.showLoginConfirm(
                        activity, account
                    ) { _, which ->
                        if (which == DialogInterface.BUTTON_NEUTRAL) {
                            // Login proceeds on the neutral button, while signup below proceeds on
                            // the positive one. Both navigate with the same arguments.
                            MoxoSchemeActivity.navigateToTaskWithString(
                                mDomain, groupObject.buildSummary(),
                                account.email, account.phoneNumber, mQrToken, true
                            )
                        }
                    }
                }

                override fun onSignUpSelected() {
                    MeetLinkBuilder.showSignupConfirm(
                        activity,
                        account
                    ) { _, which ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            MoxoSchemeActivity.navigateToTaskWithString(
                                mDomain, groupObject.buildSummary(),
                                account.email, account.phoneNumber, mQrToken, true
                            )
                        }
                    }
                }

                override fun onJoinRequested() {
                    // The action is queued with ActivityWatcher rather than run here, and the join
                    // dialog is dismissed right after queuing. The pending task carries the QR
                    // token.
                    ActivityWatcher.getInstance().addAction(object : ActivityAction() {
                        override fun perform(act: Activity) {
                            val pendingTask = PendingTask(100)
                            pendingTask.token = mQrToken
                            MeetLinkBuilder.startPendingTask(act, pendingTask)
                        }
                    })
                    MeetLinkBuilder.dismissJoinDialog(null)
                }

                override fun onError(errorCode: Int, message: String?) {
                    view?.showError(errorCode)
                }
            })
    }
}
