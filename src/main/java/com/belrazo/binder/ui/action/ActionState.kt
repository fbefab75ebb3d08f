package com.belrazo.binder.ui.action

/**
 * Where the commit of a new or edited action stands (the view models post it, the screens swap their save button).
 */
enum class ActionState { COMMITTING, COMMITTED, FAILED, FLOW_STEP_INVALID_STATUS }
