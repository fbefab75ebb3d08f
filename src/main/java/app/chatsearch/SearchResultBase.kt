package app.chatsearch

/**
 * What a timeline presenter publishes: the filter it applied, the search keyword (empty when not
 * searching) and what caused the update.
 */
abstract class SearchResultBase internal constructor(
    val filter: ChatFilter,
    val key: String,
    internal val updateBy: UpdateSource,
) {
    /** A search keyword is set. */
    fun isSearching(): Boolean = key.isNotEmpty()

    /** Some filter check is set, so more chats exist than are shown. */
    fun hasMore(): Boolean = !filter.isReset

    /** Nothing to show: the list gets a status header (empty or no results). */
    fun hasStatus(): Boolean = isEmpty()

    abstract fun isEmpty(): Boolean
}
