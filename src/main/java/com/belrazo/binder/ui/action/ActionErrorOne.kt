/*
 * Error subtype that only passes its code and message to the base.
 */
package com.belrazo.binder.ui.action

class ActionErrorOne(
    errorCode: Int,
    message: String
) : ActionError2(errorCode, message)
