package app.acknowledgement

import app.model2.Transaction
import app.step.ActionStep
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.util.Log
import org.json.JSONObject
import com.belrazo.binder.ui.action.updateStepActions

/**
 * View model of a new acknowledgement: each assignee gets one step with the Acknowledge button.
 * With force reading on (only with attachments), the custom data says the attachments must be
 * read before acknowledging.
 */
class AcknowledgementViewModel : TransactionViewModel() {

    private var forceReading = false

    init {
        workflowInfo.actionType = 20
    }

    fun isForceReading(): Boolean = forceReading

    /** The acknowledgers read (and sign) the attachments: the preview's button says so. */
    val isAckEnabled: Boolean
        get() = forceReading

    fun setForceReading(forceReading: Boolean) {
        this.forceReading = forceReading
    }

    override val actionTemplate: ActionStep
        get() {
            Log.d(TAG, "buildStepForAssignee: ")
            return ActionStep().apply {
                actions.add(createAcknowledgeAction())
            }
        }

    override val customData: String
        get() {
            if (!forceReading) {
                return super.customData
            }
            return JSONObject().put("force_reading", true).toString()
        }

    override fun reloadData() {
        Log.d(TAG, "generateSteps: ")
        updateStepActions { it.add(createAcknowledgeAction()) }
    }

    companion object {
        private const val TAG = "AcknowledgementViewModel"

        fun createAcknowledgeAction(): Transaction.Action {
            return Transaction.Action(
                "Button1", "branding", "Acknowledge", "this is payload field",
                "Acknowledged", false, false, false, "ACTION_TYPE_ACKNOWLEDGE"
            )
        }
    }
}
