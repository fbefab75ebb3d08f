package model

import app.callbacks.CompletionRule
import app.callbacks.ExecutionMode
import app.callbacks.StepGroup
import app.step.ActionStep
import org.json.JSONArray

/**
 * The action being created (ActionViewModel.workflowInfo) and what CREATE_TRANSACTION sends of it
 * (TransactionListInteractor.createTemplateOrTransaction). The screens write description, dueDate,
 * allowDecline, customFolderEnabled and actionType; the request reads them as sub_title,
 * expiration_date, enable_decline, has_custom_folder and type.
 */
class ActionData {
    @JvmField var type: Int = 0
    @JvmField var subType: String? = null
    @JvmField var title: String? = null
    @JvmField var subTitle: String? = null
    @JvmField var expirationDate: Long = 0
    @JvmField var dueInTimeframe: Int = 0
    @JvmField var excludeWeekends: Boolean = false
    @JvmField var enableDecline: Boolean = false
    @JvmField var hasCustomFolder: Boolean = false
    @JvmField var customFolderName: String? = null
    @JvmField var customData: String? = null
    @JvmField var card: String? = null

    var name: String? = null
    var actionName: String? = null
    var code: Int = 0
    var sourceType: Int = 0
    var remindTime: Long = 0
    var reopen: Boolean = false
    var ignoreStatus: Boolean = false
    var defaultDueDays: Int = 0
    var executionMode: ExecutionMode = ExecutionMode.SEQUENTIAL
    var completionRule: CompletionRule = CompletionRule.ALL
    val steps: MutableList<ActionStep> = ArrayList()
    val stepGroups: MutableList<StepGroup> = ArrayList()

    var actionType: Int
        get() = type
        set(value) {
            type = value
        }

    var description: String?
        get() = subTitle
        set(value) {
            subTitle = value
        }

    var dueDate: Long
        get() = expirationDate
        set(value) {
            expirationDate = value
        }

    var allowDecline: Boolean
        get() = enableDecline
        set(value) {
            enableDecline = value
        }

    var customFolderEnabled: Boolean
        get() = hasCustomFolder
        set(value) {
            hasCustomFolder = value
        }

    fun getStepsJson(): JSONArray {
        val array = JSONArray()
        for (step in steps) {
            array.put(step.toJson())
        }
        return array
    }

    /** null when the action has no step groups (the request then leaves step_groups out). */
    fun getStepGroupsJson(): JSONArray? {
        if (stepGroups.isEmpty()) return null
        val array = JSONArray()
        for (group in stepGroups) {
            array.put(group.toJson())
        }
        return array
    }
}
