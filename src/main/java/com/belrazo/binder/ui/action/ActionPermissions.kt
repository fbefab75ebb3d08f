package com.belrazo.binder.ui.action

/**
 * Permissions of an Action
 */
interface ActionPermissions {
    /**
     * Is file removable
     */
    fun canRemove(): Boolean

    /**
     * Is submittable
     */
    fun canSubmit(): Boolean;

    /**
     * Action is finished
     */
    fun isFinished(): Boolean
    /**
     * Action is failed
     */
    fun isFailed(): Boolean

    /**
     * max file count can upload to this action
     */
    fun getMaxFileCount(): Int

    /**
     * The action's workflow has not reached it yet
     */
    fun isNotStarted(): Boolean

    /**
     * Action is canceled
     */
    fun isCanceled(): Boolean

    /**
     * Action's workflow step is skipped
     */
    fun isSkipped(): Boolean

    /**
     * No step can be acted on: the action is finished or failed
     */
    fun isBlocked(): Boolean = isFinished() || isFailed()

    /**
     * Workflow preview type (100/101 template previews, 102 live); the holders keep it in getMaxFileCount
     */
    fun previewType(): Int = getMaxFileCount()
}
