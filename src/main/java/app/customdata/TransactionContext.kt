package app.customdata

import app.model2.BoardProperty
import app.model2.WorkflowVariable

/**
 * The values a launch action's custom data may name (CustomDataParser fills them in): the board
 * (id, client uuid, email address, properties), its workflow, the step's assignee and the
 * transaction, and the workflow's variables in their order.
 */
class TransactionContext(
    val binderId: String?,
    val clientUuid: String?,
    val emailAddress: String?,
    val workflowId: String?,
    val userId: String?,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val phoneNumber: String?,
    val jobTitle: String?,
    val transactionId: String?,
    val properties: List<BoardProperty>?,
    val variables: List<WorkflowVariable>?
) {
    /** The value of each name a custom data text may hold as ${name}. */
    fun values(): Map<String, String?> {
        val values = linkedMapOf<String, String?>(
            "binder_id" to binderId,
            "client_uuid" to clientUuid,
            "binder_email" to emailAddress,
            "workflow_id" to workflowId,
            "user_id" to userId,
            "first_name" to firstName,
            "last_name" to lastName,
            "email" to email,
            "phone_number" to phoneNumber,
            "job_title" to jobTitle,
            "transaction_id" to transactionId
        )
        properties?.forEach { values[it.name] = it.value }
        variables?.forEach { values[it.varName] = it.varStringValue }
        return values
    }
}
