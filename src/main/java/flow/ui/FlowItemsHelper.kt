/*
 * Collects a workflow's variables of four supported types and fills in each one's value: today's
 * date, the conversation topic, or the title or description of a matching step. buildFlowItems
 * filters the variables, then resolveStepField computes each value. The FlowField objects from
 * workflow.variables are updated in place, since filter and addAll keep the same references.
 */
package flow.ui

import app.model2.Workflow
import app.util2.DateFormatter
import app.interactor.FlowField
import java.util.Calendar

object FlowItemsHelper {
    /**
     * Any other type yields an empty string.
     */
    private fun resolveStepField(
        type: String,
        label: String,
        workflow: Workflow,
        conversationTopic: String
    ): String {
        return when (type) {
            "FlowStartDate" -> DateFormatter.formatDateToString(
                Calendar.getInstance().timeInMillis,
                "yyyy-MM-dd"
            )

            "FlowConversationName" -> conversationTopic
            "StepTitle" -> {
                // Matches the first step whose clientUuid appears anywhere inside the label; with
                // no match the value is empty.
                val step = workflow.filteredSteps.firstOrNull{
                    label.contains(it.clientUuid) }
                step?.baseObjectTitle ?: ""
            }

            "StepDescription" -> {
                val step = workflow.filteredSteps.firstOrNull{
                    label.contains(it.clientUuid) }
                step?.baseObjectDescription ?: ""
            }

            else -> ""
        }
    }

    /**
     * A null workflow gives an empty list; otherwise variables keep their order from
     * workflow.variables.
     */
    fun buildFlowItems(
        workflow: Workflow?,
        conversationTopic: String
    ): MutableList<FlowField> {
        val itemList = mutableListOf<FlowField>()
        if (workflow != null) {
            val filteredVariables = workflow.variables.filter { variable ->
                variable.type == "FlowConversationName" ||
                        variable.type == "FlowStartDate" ||
                        variable.type == "StepTitle" ||
                        variable.type == "StepDescription"
            }
            itemList.addAll(filteredVariables)
            itemList.forEach { variable ->
                variable.value = resolveStepField(variable.type, variable.label, workflow, conversationTopic)
            }
        }
        return itemList
    }
}
