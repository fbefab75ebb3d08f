/*
 * Lists the states a commit can be in: committing, committed, switching template or failed.
 */
package flow.ui

enum class CommitState {
    COMMITTING,
    COMMITTED,
    SWITCHING_TEMPLATE,
    FAILED
}
