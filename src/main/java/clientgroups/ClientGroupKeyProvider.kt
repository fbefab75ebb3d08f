/*
 * Translates adapter positions to team-id selection keys and back by delegating to the adapter.
 */
package clientgroups

import androidx.recyclerview.selection.ItemKeyProvider

internal class ClientGroupKeyProvider(private val adapter: ClientGroupsAdapter) :
        ItemKeyProvider<String>(ItemKeyProvider.SCOPE_CACHED) {

    override fun getKey(position: Int): String {
        return adapter.getTeamIdAt(position)
    }

    override fun getPosition(key: String): Int {
        // Returns -1 when the key is not in the adapter's id map.
        return adapter.indexOfKey(key);
    }
}
