package app.interactor

import android.text.TextUtils
import app.model2.BaseObject
import app.model2.BoardProperty
import invite.InviteRequest

/**
 * A new flow conversation made from a template (CreateFlowViewModel.createFlowConversation): the
 * template board, the flow's name, description and topic, the assigned roles, the invited viewers,
 * the flow variables and the template's milestone properties. Sent as USE_WORKFLOW_TEMPLATE
 * through [WorkflowLibraryInteractor.useTemplate].
 */
class FlowCreateRequest(
    private val templateBoardId: String?,
    val flowName: String,
    val description: String,
    val roleAssignees: Map<String, BaseObject>,
    val unassignedRoles: List<String>,
    val roleLabels: Map<String, String>,
    val customVariables: Map<String, String>,
    val inviteRequest: InviteRequest?,
    val items: List<FlowField>? = null,
    val topic: String? = null,
    /** The existing board the template is applied to; empty for a new conversation. */
    val binderName: String? = null,
    val needsCover: Boolean = false,
    val needsBanner: Boolean = false,
    val isReadOnlyFlow: Boolean = false,
    val variables: List<FlowField> = emptyList(),
    /** Archive after this many ms; 0 for none. */
    val dueDate: Long = 0,
    val milestoneProperties: List<BoardProperty>? = null,
    val evreZaConfig: String? = null
) {
    private var sequence: Long = 0

    fun templateId(): String? = templateBoardId

    /** The workflow sequence of the template's own (empty) workflow to fill. */
    fun setSequence(sequence: Long) {
        this.sequence = sequence
    }

    /** The template is applied to a board that already exists. */
    val isBinderCreated: Boolean
        get() = !TextUtils.isEmpty(binderName)

    fun toUseTemplateData(): UseTemplateData = UseTemplateData(
        templateBoardId = templateBoardId,
        name = if (TextUtils.isEmpty(topic)) flowName else topic,
        description = description,
        archiveAfter = if (dueDate > 0) dueDate else -1,
        properties = milestoneProperties?.map { UseTemplateData.Property(it.groupSequence, it.value) },
        targetBoardId = binderName,
        targetWorkflowSequence = sequence,
        copyBoardThumbnail = needsCover,
        copyBoardBanner = needsBanner,
        variableNames = unassignedRoles,
        variables = roleAssignees,
        variableStrings = roleLabels,
        customVariables = customVariables,
        workflowVariables = variables.map { UseTemplateData.Variable(it.name, it.type, it.value ?: "") },
        extraVariables = items?.map { UseTemplateData.Variable(it.name, it.type, it.value ?: "") },
        inviteRequest = inviteRequest
    )
}
