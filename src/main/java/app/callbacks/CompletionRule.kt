/*
 * Enumerates the three completion rules: ANYONE, MAJORITY and ALL.
 */
package app.callbacks

enum class CompletionRule {
    ANYONE,
    MAJORITY,
    ALL
}
