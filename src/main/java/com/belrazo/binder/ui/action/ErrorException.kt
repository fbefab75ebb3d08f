/*
 * Passes an error code and message straight to ActionError2.
 */
package com.belrazo.binder.ui.action

class ErrorException(errorCode: Int, message: String): ActionError2(errorCode, message)
