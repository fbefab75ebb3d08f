/*
 * Drives the resend-invitation screen. bind must come first: it stores the binder, creates the
 * binder interactor and the relation interactor, and sends the relation request. attachView then
 * registers a listener with default callbacks and loads the binder details. resendInvitation picks
 * one of two interactor calls and reports the outcome through the nullable view. After detachView,
 * results are dropped.
 */
package app.workflow

import com.belrazo.util.StringUtils
import core.AppContext
import app.interactor.BinderController
import app.interactor.BinderRepository
import app.interactor.BinderRepository.BinderEventListener
import app.interactor.ItemInteractor
import app.interactor.ResultCallback
import app.interactor.UserRelationInteractorImpl
import app.model2.BinderInfo
import app.model2.BoardUser
import app.model2.UserBinder
import app.workspace.MepCoreManager
import com.belrazo.util.Log

class InvitationPresenterImpl : InvitationPresenter {
    private var userBinder: UserBinder? = null
    var view: InvitationView? = null
        private set
    private lateinit var mUserRelationInteractor: ItemInteractor
    /**
     * Set in bind and cleared in release. attachView and resendInvitation dereference it with !!,
     * so calling either before bind or after release throws.
     */
    private var memberInteractor: BinderRepository? = null
    /**
     * Attach a view for this presenter to interact with.
     */
    override fun attachView(view: InvitationView) {
        this.view = view
        // All callbacks keep the listener's default behaviour.
        memberInteractor!!.addBinderListener(object : BinderEventListener {})
        memberInteractor!!.loadBinderDetails(userBinder!!, null)
    }

    override fun bind(userBinder: UserBinder) {
        this.userBinder = userBinder
        memberInteractor = BinderController()
        mUserRelationInteractor = UserRelationInteractorImpl().also { interactor ->
            interactor.sendRequest(AppContext.getSdkClient(), null)
        }
    }

    override fun detachView() {
        view = null
    }

    /**
     * Release the presenter.
     */
    override fun release() {
        // The let guard makes a second release a no-op.
        memberInteractor?.let {
            it.release()
            memberInteractor = null
        }
    }

    override fun resendInvitation(member: BoardUser) {
        // "email" when the member has a non-empty email, otherwise "sms".
        val type = if (!StringUtils.isEmpty(member.email)) "email" else "sms"
        // The relation path runs only when all three hold: social user, pending group status, and
        // the current user owns the group binder. Any single false, for example a pending social
        // user when the current user is not the owner, takes the updateBinderOwner path.
        if (!member.isSocialUser || !member.isGroupStatusPending || !MepCoreManager.getInstance().groupManager.userBinder.isOwner) {
            memberInteractor!!.updateBinderOwner(member.userId, type, object :
                ResultCallback<Void?> {
                override fun onError(errorCode: Int, errorMessage: String) {
                    Log.e("ResendInvitationPresenter", "errorCode = $errorCode message = $errorMessage")
                    // Re-enables the button the fragment disabled on click, so the user can retry.
                    view?.enableResend()
                }

                override fun onSuccess(response: Void?) {
                    view?.showResendSuccess()
                }
            })
        } else {
            mUserRelationInteractor.createRelationAndResend(member.email, member.id, object :
                ResultCallback<BinderInfo> {
                override fun onSuccess(binderInfo: BinderInfo) {
                    Log.d("ResendInvitationPresenter", "resendInvitation onCompleted")
                    view?.showResendSuccess()
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    Log.e("ResendInvitationPresenter", "resendInvitation onError, errorCode=$errorCode, message=$errorMessage")
                    view?.enableResend()
                }
            })
        }
    }

    companion object
}
