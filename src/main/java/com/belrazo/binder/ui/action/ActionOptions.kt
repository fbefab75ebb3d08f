package com.belrazo.binder.ui.action

import model.ActionData

/**
 * The action being created as ActionUtils reads it (ActionViewModel is one).
 */
interface ActionOptions {
    fun getWorkflowInfo(): ActionData
}
