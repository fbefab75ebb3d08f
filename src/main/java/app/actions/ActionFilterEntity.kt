/*
 * One filter option: optional title, mutable checked flag, checkbox flag and type code.
 */
package app.actions

data class ActionFilterEntity constructor(val title: String? = null, var isChecked: Boolean = false,
                                     val isCheckBox: Boolean = false,
                                     val type: Int) {
}
