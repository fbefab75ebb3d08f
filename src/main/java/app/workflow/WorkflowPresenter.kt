/*
 * Loads a workflow for a user binder and keeps its view in sync. bind registers on the default
 * EventBus and adds a binder listener. attachView loads the binder details. When the binder
 * becomes up to date or its routing changes, loadWorkflow shows the board's latest workflow,
 * attaches it to the store, subscribes to state changes and refreshes. State callbacks then show
 * loading or, on close, re-show the workflow. release undoes the EventBus registration.
 */
package app.workflow

import app.mvp.Presenter
import app.event.BusEvent
import app.interactor.BinderController
import app.interactor.BinderRepository.BinderEventListener
import app.interactor.BinderRepository.BinderStateListener
import app.interactor.WorkflowInteractor
import app.model2.UserBinder
import app.model2.Workflow
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class WorkflowPresenter : Presenter<WorkflowView, UserBinder>, BinderStateListener {
    private var workflow: Workflow? = null
    private val interactor = BinderController()
    private val workflowStore = WorkflowInteractor()
    private var view: WorkflowView? = null
    private var binder: UserBinder? = null

    /**
     * Registers on the default EventBus, so each bind needs a matching release to unregister.
     */
    override fun bind(userBinder: UserBinder) {
        EventBus.getDefault().register(this)
        binder = userBinder
        // Callbacks not overridden here keep the listener's default behaviour.
        interactor.addBinderListener(object : BinderEventListener {
            override fun onUpToDateChanged(upToDate: Boolean) {
                if (upToDate) {
                    loadWorkflow()
                }
            }

            override fun onFailed(errorCode: Int, errorMessage: String) {
                view?.showError(errorCode, errorMessage)
            }

            override fun onDeleted() {
                // Deletion is reported as error code 404 with a fixed message.
                view?.showError(404, "flow template is deleted")
            }

            override fun onRoutingUpdated() {
                loadWorkflow()
            }
        })
    }

    override fun attachView(view: WorkflowView) {
        this.view = view
        // Does nothing if bind has not stored a binder yet.
        binder?.let { interactor.loadBinderDetails(it, null) }
    }

    override fun release() {
        interactor.release()
        EventBus.getDefault().unregister(this)
    }

    override fun detachView() {
        view = null
    }

    override fun onReady() {
        view?.showLoading()
    }

    override fun onClosed() {
        EventBus.getDefault().post(BusEvent(221))
        // The state listener is registered only in loadWorkflow after workflow is set, so workflow
        // is non-null by the time this callback arrives.
        view?.showWorkflow(workflow!!)
    }

    override fun onError() {
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Only bus events of type 220 are handled, and their data is assumed to be a collection of
        // user binders. The workflow is re-shown only when that collection contains this binder
        // and the binder is board type 100.
        if (event.type == 220) {
            val binders = event.data as Collection<UserBinder>
            if (binders.contains(binder)) {
                if (binder!!.isBoardType100) {
                    workflow?.let { view?.showWorkflow(it) }
                }
            }
        }
    }

    private fun loadWorkflow() {
        // Does nothing when the board or its latest workflow is null. Otherwise each call
        // re-attaches, re-registers this presenter and refreshes.
        interactor.board?.latestWorkflow?.let {
            workflow = it
            view?.showWorkflow(it)
            workflowStore.attach(workflow, null)
            interactor.registerStateListener(this)
            interactor.refresh()
        }
    }
}
