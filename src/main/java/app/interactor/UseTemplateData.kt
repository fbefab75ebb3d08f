package app.interactor

import invite.InviteRequest

/**
 * What a flow template is used with (USE_WORKFLOW_TEMPLATE): the template board, the new flow's
 * name and description, where it goes, its variables and who may view it.
 */
data class UseTemplateData(
    val templateBoardId: String? = null,
    val name: String? = null,
    val viewToken: String? = null,
    val description: String? = null,
    val saveAsTemp: Boolean = false,
    val archiveAfter: Long = -1,
    val shadowFlows: Boolean? = null,
    val properties: List<Property>? = null,
    val targetBoardId: String? = null,
    val targetWorkflowSequence: Long = 0,
    val noOwner: Boolean = false,
    val welcomeMsg: String = "",
    val copyBoardThumbnail: Boolean = false,
    val copyBoardBanner: Boolean = false,
    val variableNames: List<String> = emptyList(),
    val variables: Map<String, Any> = emptyMap(),
    val variableStrings: Map<String, String> = emptyMap(),
    val customVariables: Map<String, String> = emptyMap(),
    val workflowVariables: List<Variable>? = null,
    val extraVariables: List<Variable>? = null,
    val inviteRequest: InviteRequest? = null,
) {
    /** A template property's value, by its group sequence. */
    data class Property(val groupSequence: Long, val value: String)

    /** A flow variable sent with the template: name, type and value. */
    data class Variable(val name: String, val type: String, val value: String)
}
