package com.belrazo.binder.ui.action

import android.content.DialogInterface
import android.widget.ImageView
import app.action.api.TransactionContract
import core.AppContext
import app.entity.EnvelopeModels
import app.entity.EnvelopeParams
import app.entity.EnvelopeResult
import app.envelope.DocuSignClient
import app.interactor.Callback
import app.model2.BinderReference
import app.model2.BoardUser
import app.model2.Transaction
import app.model2.User
import app.res.R
import app.res.StringRes
import app.util2.ToastUtil
import app.util2.UserCapUtil
import com.bumptech.glide.b_2
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import E2.i_2
import java.io.File
import w2.H_2

suspend fun ActionDetailsFragment.createEnvelope(
    binderId: String,
    objectId: String,
    cabinetId: Long,
    signers: List<EnvelopeModels.Signer>,
    emailSubject: String,
    emailMessage: String,
    docApplicationConfiguration: EnvelopeParams,
    onSuccess: (EnvelopeResult) -> Unit,
    onFailure: (code: Int, msg: String) -> Unit
) {

    val token = DocuSignClient.fetchToken()

    DocuSignClient.submitEnvelope(
        token,
        binderId,
        objectId,
        cabinetId,
        signers,
        emailSubject,
        emailMessage,
        docApplicationConfiguration,
        onSuccess,
        onFailure
    )
}

class ActionDetailsFragment {

    private class StatusPredicate(private val transaction: Transaction) : (BinderReference) -> Boolean {
        override fun invoke(reference: BinderReference): Boolean {
            val actualStatus = reference.type
            if (transaction.transactionType == 30) {
                return actualStatus == 5
            }
            val requiredStatus = 0
            return actualStatus == requiredStatus
        }
    }

    private object IgnoreFailure : (Int, String) -> Unit {
        private fun onFailure(errorCode: Int, errMsg: String) {
        }

        override fun invoke(code: Int, msg: String) {
            onFailure(code, msg)
        }
    }

    private object IgnoreFailureAlt : (Int, String) -> Unit {
        private fun onFailure(errorCode: Int, errMsg: String) {
        }

        override fun invoke(code: Int, msg: String) {
            onFailure(code, msg)
        }
    }

    private class InvokeCallback(private val callback: Function0<Unit>) : () -> Unit {
        private fun invokeCallback() {
            callback.invoke()
        }

        override fun invoke() {
            invokeCallback()
        }
    }

    private object LogFailureCallback : (Int, String) -> Unit {

        private fun logFailure(errorCode: Int, errMsg: String) {
            Log.d("ActionDetailsFragment", "emitStartEvent onFailure $errorCode - $errMsg")
        }

        override fun invoke(code: Int, msg: String) {
            logFailure(code, msg)
        }
    }

    private class UserActionListener(private val fragment: ActionDetailsFragment) : Callback<User> {

        private fun showErrorDialog(isNetworkError: Boolean) {

            fun onRetryClicked(di: DialogInterface, i: Int) {
                fragment.launchTransactionDetail()
            }

            AndroidUtils.showYesNoDialog(
                fragment.requireActivity(),
                isNetworkError,
                DialogInterface.OnClickListener(::onRetryClicked),
                null
            )
        }

        override fun onSuccess(userObject: User) {
            fragment.setEditorOf(
                userObject,
                notifyBinder = false,
                callback = object : Callback<Void> {
                    override fun onSuccess(param: Void?) {
                        ToastUtil.showToast(
                            fragment.view!!,
                            StringRes.Assignee_Updated,
                            -1
                        )
                    }

                    override fun onError(errorCode: Int, message: String) {
                        showErrorDialog(errorCode == 3000)
                    }
                }
            )
        }

        override fun onError(errorCode: Int, message: String) {
            if (errorCode == 120) {
                UserCapUtil.showErrorDialog(fragment.requireActivity())
            } else {
                showErrorDialog(errorCode == 3000)
            }
        }

    }

    private class UserSelectionListener(private val fragment: ActionDetailsFragment) : Callback<User> {

        private fun showErrorDialog(isNetworkError: Boolean) {

            fun onRetryClicked(di: DialogInterface, i: Int) {
                val currentStep = fragment.reassignStepOf!!
                fragment.launchStepDetail(currentStep)
            }

            AndroidUtils.showYesNoDialog(
                fragment.requireActivity(),
                isNetworkError,
                DialogInterface.OnClickListener(::onRetryClicked),
                null
            )
        }

        override fun onSuccess(userOrTeam: User) {
            val ownerName = userOrTeam.displayName
            val ownerId: String
            if (userOrTeam is BoardUser && userOrTeam.isGroupType) {
                ownerId = userOrTeam.groupId
            } else {
                ownerId = ""
            }

            val presenter = fragment.presenterOf as TransactionContract.Presenter
            val currentStep = fragment.reassignStepOf!!

            presenter.setStepValue(
                currentStep,
                ownerName,
                ownerId,
                false,
                object : Callback<Void> {
                    override fun onSuccess(param: Void?) {
                        fragment.reassignStepOf = null
                        if (fragment.view != null) {
                            ToastUtil.showToast(
                                fragment.view!!,
                                StringRes.Assignee_Updated,
                                -1
                            )
                        }
                    }

                    override fun onError(errorCode: Int, message: String) {
                        showErrorDialog(errorCode == 3000)
                    }
                }
            )
        }

        override fun onError(errorCode: Int, message: String) {
            if (errorCode == 120) {
                UserCapUtil.showErrorDialog(fragment.requireActivity())
            } else {
                showErrorDialog(errorCode == 3000)
            }
        }
    }

    private class CallbackListener(private val callback: () -> Unit) : Callback<Void> {

        override fun onSuccess(param: Void?) {
            callback.invoke()
        }

        override fun onError(errorCode: Int, message: String?) {
        }
    }

    private class ShowImageFile constructor(private val imageView: ImageView) : (File) -> Unit {

        private fun loadIntoImageView(imageFile: File) {
            val requestOptions = i_2()

            requestOptions.D0(
                w2.l_2(),
                H_2(AppContext.getDrawable(R.drawable.img_placeholder_image))
            )

            b_2.u(AppContext.getContext()).v(imageFile).a(requestOptions).T0(imageView)
        }

        override fun invoke(imageFile: File) {
            loadIntoImageView(imageFile)
        }
    }

    private class ShowImageFileCopy constructor(private val imageView: ImageView) : (File) -> Unit {

        private fun loadIntoImageView(imageFile: File) {
            val requestOptions = i_2()

            requestOptions.D0(
                w2.l_2(),
                H_2(AppContext.getDrawable(R.drawable.img_placeholder_image))
            )

            b_2.u(AppContext.getContext()).v(imageFile).a(requestOptions).T0(imageView)
        }

        override fun invoke(imageFile: File) {
            loadIntoImageView(imageFile)
        }
    }
}
