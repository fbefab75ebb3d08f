/*
 * Holds search results grouped into chat groups, keyed in display order.
 */
package app.chatsearch

internal class GroupedSearchResult(
    filterData: ChatFilter,
    searchKey: String,
    updateBy: UpdateSource,
    val items: LinkedHashMap<String, out ChatGroup>
) : SearchResultBase(filterData, searchKey, updateBy) {

    /**
     * Empty when no group was produced.
     */
    override fun isEmpty() = items.isEmpty()
}
