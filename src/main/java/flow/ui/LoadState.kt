/*
 * Stages of a load: initial, succeeded or failed.
 */
package flow.ui

enum class LoadState {
    INIT, SUCCESS, FAILURE
}
