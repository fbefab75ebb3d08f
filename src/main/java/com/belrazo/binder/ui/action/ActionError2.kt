/*
 * Base error type carrying a numeric code, a message and an optional extra value.
 */
package com.belrazo.binder.ui.action

sealed class ActionError2(
    val code: Int,
    val message: String,
    val extra: Any? = null
)
