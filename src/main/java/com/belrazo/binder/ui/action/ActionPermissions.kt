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
}
