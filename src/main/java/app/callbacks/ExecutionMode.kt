/*
 * Two execution modes, SEQUENTIAL and PARALLEL, declared with no extra behaviour.
 */
package app.callbacks

enum class ExecutionMode {
    SEQUENTIAL,
    PARALLEL
}
