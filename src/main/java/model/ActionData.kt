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

    /** The title under the name CreateSignActivity writes it (the sign file's name): one value. */
    var name: String?
        get() = title
        set(value) {
            title = value
        }
    var actionName: String? = null
    var code: Int = 0
    var sourceType: Int = 0
    var remindTime: Long = 0
    var reopen: Boolean = false
    var ignoreStatus: Boolean = false
    var defaultDueDays: Int = 0
    var executionMode: ExecutionMode = ExecutionMode.SEQUENTIAL
    var completionRule: CompletionRule = CompletionRule.ALL
    var steps: MutableList<ActionStep> = ArrayList()

    /** The most steps (assignees) the action may have; 0 = no limit. */
    var maxSteps: Int = 0
    var isTemplate: Boolean = false
    var isDirty: Boolean = false
    var isReadOnly: Boolean = false
    /** reopen under the name the screens use (JVM names apart from reopen's accessors). */
    var isReopen: Boolean
        @JvmName("isReopenAction") get() = reopen
        @JvmName("setReopenAction") set(value) {
            reopen = value
        }
    var isReopenable: Boolean = false
    var pageSize: Int = 0
    var defaultName: String? = null
    val stepGroups: MutableList<StepGroup> = ArrayList()

    /** The action type (status), description (note) and decline switch (isShowDecline) as the preview reads them. */
    var status: Int
        get() = type
        set(value) {
            type = value
        }

    var note: String?
        get() = subTitle
        set(value) {
            subTitle = value
        }

    var isShowDecline: Boolean
        get() = enableDecline
        set(value) {
            enableDecline = value
        }

    /** The request code the e-sign editor is opened with (ESignViewModel sets 210). */
    var requestCode: Int = 0
    /** The e-sign file is still waiting to be prepared (template.isPendingSignature). */
    var pendingSignature: Boolean = false
    /** The workflow step is to be attached to the binder after the sign file is reopened. */
    var attachToBinder: Boolean = false

    /** excludeWeekends under the name the e-sign editor uses (the due timeframe skips weekends). */
    var dueUseTimeframe: Boolean
        get() = excludeWeekends
        set(value) {
            excludeWeekends = value
        }

    /** The time zone a meeting request's times are shown in. */
    var timeZoneId: String? = null

    /** executionMode and completionRule under the names the assignee screens use. */
    var assigneeOrder: ExecutionMode
        get() = executionMode
        set(value) {
            executionMode = value
        }

    var assigneeOpts: CompletionRule
        get() = completionRule
        set(value) {
            completionRule = value
        }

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
