/*
 * Supplies two integer icon resource ids, a primary and a secondary.
 */
package app.feed.decision

interface IconResolver {

    val primaryIconRes: Int

    val secondaryIconRes: Int
}
