/*
 * Prepares the view model once the loaded binder is up to date. The temporary binder takes the
 * loaded id, an uploader and an attachment manager are created for it, and its files are listed. A
 * pending binder note is then brought in as a document and cleared. Step state is copied from
 * FlowStepViewModel when a new step is pending, and commitWorkflow runs last, after all these
 * fields are set.
 */
package com.belrazo.binder.ui.action

import com.belrazo.binder.ui.flow.step.FlowStepViewModel
import com.belrazo.util.Log
import app.core.InteractorFactory
import app.interactor.AttachmentManagerImpl
import app.interactor.BinderRepository
import livechat.MepClientDelegate as ClientDelegate
import app.model2.Document2
import app.model2.UserBinder

/**
 * Listener which will be notified when binder object is loaded successfully.
 *
 * @param viewModel who will be listen to.
 * @param userBinder just loaded.
 */
internal class BinderLoadListener(
    private val viewModel: ActionViewModel<*>,
    private val userBinder: UserBinder,
) :
    BinderRepository.BinderEventListener {

    override fun onUpToDateChanged(isUpToDate: Boolean) {
        Log.d("ActionViewModel", "onBinderLoadSuccess: ")
        // Set first, since the uploader, the attachment manager and copyFilesFrom below all read
        // tempBinder or its objectId.
        viewModel.tempBinder.objectId = userBinder.id
        viewModel.uploader = InteractorFactory.getInstance().createVoiceInteractor()
        val fileService = viewModel.uploader!!
        fileService.setBinder(viewModel.tempBinder)
        fileService.addListener(viewModel)
        fileService.setDestination(viewModel.destBinder, ClientDelegate.getGeotagListener())
        viewModel.fileService = AttachmentManagerImpl()
        val folderService = viewModel.fileService as AttachmentManagerImpl
        folderService.registerListeners(viewModel.tempBinder, viewModel, null)
        // The listing result is ignored; EmptyFilesCallback only logs failures.
        folderService.listFiles(null, EmptyFilesCallback())
        val binderNote = viewModel.binderNote
        if (binderNote != null) {
            val id = binderNote
            val doc = Document2()
            doc.id = id
            // The note's id becomes a document named after the destination binder id, or given an
            // empty name when there is no destination.
            doc.displayName = viewModel.destBinder?.objectId.orEmpty()
            // Code 200 attaches the document directly; any other code copies it from the
            // destination binder instead.
            if (viewModel.workflowInfo.code == 200) {
                viewModel.addAttachmentFrom(doc)
            } else {
                val destBinderId = viewModel.destBinder?.objectId.orEmpty()
                viewModel.copyFilesFrom(
                    destBinderId,
                    listOf(doc),
                    null,
                    viewModel.tempBinder.objectId,
                    null
                )
            }
        }
        viewModel.binderNote = null
        if (viewModel.newStep != null) {
            // Without a FlowStepViewModel instance, the order falls back to 0.0f and the other
            // cached values to null.
            viewModel.orderNumber = FlowStepViewModel.getInstance()?.stepProgress ?: 0.0f
            viewModel.workflowFlow = FlowStepViewModel.getInstance()?.workflow
            viewModel.cachedStep = FlowStepViewModel.getInstance()?.flowStep
            viewModel.cachedStepIndex = FlowStepViewModel.getInstance()?.cachedStepIndex
            Log.d(
                "ActionViewModel", "onBinderLoadSuccess: cachedStepOrder=%s, cachedFlow=%s, cachedNextStep=%s".format(
                    viewModel.orderNumber,
                    viewModel.workflowFlow,
                    viewModel.cachedStep
                )
            )
        }
        Log.d(
            "ActionViewModel",
            "onBinderLoadSuccess: actionTemplate=${viewModel.draft}"
        )
        viewModel.commitWorkflow()
    }
}
