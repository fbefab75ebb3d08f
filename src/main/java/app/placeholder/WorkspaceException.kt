/*
 * Carries an integer error code and optional message as a data-class exception.
 */
package app.placeholder

data class WorkspaceException(val code: Int, override val message: String?) : Exception()
