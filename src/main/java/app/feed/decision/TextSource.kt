/*
 * Defines the contract for feed text: one display string.
 */
package app.feed.decision

interface TextSource {
    val text: String
}
