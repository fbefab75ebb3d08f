/*
 * View contract for the workflow screen: show a workflow, show loading, or show an error code with
 * a message.
 */
package app.workflow

import app.mvp.BaseView
import app.model2.Workflow

interface WorkflowView : BaseView {
    fun showWorkflow(workflow: Workflow)

    override fun showError(code: Int, message: String)

    override fun showLoading()
}
