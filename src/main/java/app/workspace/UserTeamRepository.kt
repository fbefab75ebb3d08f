/*
 * Caches the current user's teams for the shared object repository base class. createRequest asks
 * for the user's groups list, and convertItems rebuilds the cache from a full reply.
 * categorizeChanges folds pushed ADD, UPDATE and DELETE entries into the cache while sorting them
 * into created, updated and deleted. parseTeam is the single filter for both paths.
 */
package app.workspace

import app.client.SdkClient
import app.model2.UserTeam
import app.protocol.Request
import app.protocol.ResponseData

class UserTeamRepository(isdk: SdkClient) : ObjectRepository<UserTeam>(isdk) {

    private val teams = LinkedHashMap<String, UserTeam>()

    init {
        TAG = "UserTeamRepository"
        addListener(null)
    }

    // Only teams of type 10 or 20 are kept
    private fun parseTeam(data: ResponseData): UserTeam? {
        val id = data.stringValueWithKey("id")
        // Entries without an id are dropped before a team object is built.
        if (id.isNullOrEmpty()) {
            return null
        }
        val team = UserTeam(client.userObjectId, id)
        return if (team.teamType == 10 || team.teamType == 20) team else null
    }
    
    override fun createRequest(): Request {
        val req = Request("RETRIEVE_LIST")
        req.setObjectId(client.userObjectId)
        req.addDataItem("property", "groups")
        return req
    }
    
    override fun getCachedItems(): Collection<UserTeam> {
        return teams.values.toList()
    }
    
    override fun resetCache() {
        teams.clear()
    }
    
    override fun parseItems(resp: ResponseData?): Collection<ResponseData> {
        return resp?.datasWithKey("groups") ?: emptyList()
    }
    
    override fun convertItems(items: Collection<ResponseData>): Collection<UserTeam> {
        // A full reply replaces the cache, so teams missing from it disappear without a delete
        // being reported.
        teams.clear()
        for (i in items) {
            val t = parseTeam(i)
            if (t != null) {
                teams[t.teamId] = t
            }
        }
        return getCachedItems()
    }
    
    override fun categorizeChanges(
        items: Collection<ResponseData>,
        createdObjects: MutableCollection<UserTeam>,
        updatedObjects: MutableCollection<UserTeam>,
        deletedObjects: MutableCollection<UserTeam>
    ) {
        for (c in items) {
            val op = c.stringValueWithKey("operation") ?: continue
            when (op) {
                "ADD", "UPDATE" -> {
                    val t = parseTeam(c) ?: continue
                    // An existing team is reported as updated using the cached instance, and the
                    // freshly parsed one is discarded. An entry that fails parseTeam is skipped
                    // and leaves any cached team unchanged.
                    val old = teams[t.teamId]
                    if (old == null) {
                        teams[t.teamId] = t
                        createdObjects.add(t)
                    } else {
                        updatedObjects.add(old)
                    }
                }
                
                "DELETE" -> {
                    val id = c.stringValueWithKey("id")
                    // The map is keyed by teamId while deletes carry id, so the cache is searched
                    // linearly and the match is then removed by its teamId key.
                    val o = teams.values.find { it.id == id }
                    if (o != null) {
                        teams.remove(o.teamId)
                        deletedObjects.add(o)
                    }
                }
            }
        }
    }
}
