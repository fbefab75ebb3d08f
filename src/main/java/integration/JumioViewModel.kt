package integration

import app.model2.Transaction
import app.step.ActionStep
import org.json.JSONObject

/**
 * The Jumio identity check, an integration action of the app "Jumio": its sub type and app id name
 * Jumio (the details, feeds and icons tell it by them), and the assignee's step has the one button
 * that starts the verification.
 */
class JumioViewModel : IntegrationViewModel() {
    init {
        workflowInfo.subType = "Jumio"
    }

    override val actionTemplate: ActionStep
        get() = ActionStep().apply {
            actions.add(Transaction.Action("Button1", "branding", "Start Verification", "", "Start Verification",
                true, false, false, "ACTION_TYPE_START_VERIFICATION"))
        }

    override val customData: String
        get() = transaction?.customData ?: JSONObject().put("app_id", "Jumio").toString()
}
