package com.belrazo.binder.ui.action

/**
 * A failed commit: the server's error code and message, as the view models post them.
 */
class ActionError(val code: Int, val message: String?) {
    val errorCode: Int
        get() = code
    val msg: String?
        get() = message
}
