/*
 * Filter that decides whether a list of items is accepted and also receives value-less result
 * callbacks.
 */
package app.chatsearch

import app.interactor.ListItems
import app.interactor.ResultCallback

interface ItemFilter : ResultCallback<Void?> {
    fun accept(items: List<ListItems.ListItem>): Boolean
}
