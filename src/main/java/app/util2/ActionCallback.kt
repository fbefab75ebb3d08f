/*
 * Receives batches of added, removed or changed objects; subclasses must override onItemsChanged,
 * whose default throws.
 */
package app.util2

import app.model2.BaseObject

open class ActionCallback {
    open fun onItemsChanged(actions: List<BaseObject?>?) {
        throw NullPointerException()
    }

    fun onItemsRemoved(actions: List<BaseObject?>) {
    }

    fun onItemsAdded(actions: List<BaseObject?>) {
    }
}
