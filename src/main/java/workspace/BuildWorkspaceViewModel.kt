package workspace

import androidx.lifecycle.MutableLiveData
import app.model2.UserBinder
import flow.ui.ApiError
import flow.ui.CreateFlowViewModel

/**
 * Builds a workspace from a previewed template: the create-flow model, with the template kept
 * beside the board it is made from.
 */
class BuildWorkspaceViewModel : CreateFlowViewModel() {
    var template: UserBinder? = null

    /** The error of a failed createFlow. */
    val createResult: MutableLiveData<ApiError>
        get() = errorLiveData

    fun createFlow() {
        createFlowConversation()
    }
}
