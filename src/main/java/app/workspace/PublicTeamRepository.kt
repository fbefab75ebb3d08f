/*
 * Caches an organization's public teams for the ObjectRepository base, keyed by team id in
 * insertion order. A list request asks for the org_public_teams property. convertItems rebuilds
 * the cache from a full response, while categorizeChanges applies ADD, UPDATE and DELETE entries
 * to the same map. Entries that parseTeam rejects are dropped on both paths.
 */
package app.workspace

import common.Logger
import app.model2.UserTeam
import app.protocol.Request
import app.protocol.ResponseData
import app.client.SdkClient

public class PublicTeamRepository(isdk: SdkClient, orgId: String) : ObjectRepository<UserTeam>(isdk){
	
	private val organizationId: String = orgId
	private val teamsById = LinkedHashMap<String,UserTeam>()
	
	init {
		
		this.TAG = "PublicTeamRepository"
		
		// addListener is called only for a non-empty organization id.
		if(orgId.length > 0){
			this.addListener(null)
		}
	}
	
	/**
	 * Null tells both callers to skip the entry. The team is built from the organization id and
	 * the response id only.
	 */
	private fun parseTeam(data: ResponseData):UserTeam? { 
		
		val teamId = data.getString("id") ?: return null
		
		if(teamId.length == 0) {
			return null
		}
		
		val team = UserTeam(this.organizationId,teamId)
		
		// skip ACD and SR teams and any group type other than 10 or 20
		if(team.isAcdTeam || team.isSrTeam || (team.groupType != 10 && team.groupType != 20)) {
			return null
		}
		
		return team
	}
	
	private fun clearTeams() {
		this.teamsById.clear()
	}
	
	protected override fun createRequest(): Request {
		
		val request = Request("RETRIEVE_LIST")
		request.setObjectId(this.organizationId)
		request.addParam("property","org_public_teams")
		
		return request
	}
	
	protected override fun getCachedItems(): Collection<UserTeam>? {
		// Copying the values keeps later map changes out of the returned collection.
		return ArrayList<UserTeam>(this.teamsById.values)
	}
	
	protected override fun resetCache(){
		this.clearTeams()
	}
	
	protected override fun parseItems(data: ResponseData?): Collection<ResponseData>? {
		// A null response yields an empty list instead of null.
		return data?.getDataList("org_public_teams") ?: emptyList<ResponseData>()
	}
	
	protected override fun convertItems(items: Collection<ResponseData>): Collection<UserTeam>? {
		
		// Clearing first means a team missing from a full reload does not stay cached.
		this.clearTeams()
		
		for(item in items){
			
			val team = this.parseTeam(item) ?: continue
			
			this.teamsById.put(team.teamId,team)
		}
		
		Logger.log(TAG,this.teamsById.values.joinToString { team -> "[" + team.teamId + ": " + team.groupName + "]" })
		
		return this.getCachedItems()
	}
	
	protected override fun categorizeChanges(items: Collection<ResponseData>, 
																				createdObjects: MutableCollection<UserTeam>, 
																				updatedObjects: MutableCollection<UserTeam>, 
																				deletedObjects: MutableCollection<UserTeam>) {
		
		for(update in items) {
			
			val operation = update.getString("operation") ?: continue
			
			when(operation) {
				
				"ADD","UPDATE" -> {
					
					val newTeam = this.parseTeam(update) ?: continue
					val key = newTeam.teamId
					val existingTeam = this.teamsById.get(key)
					
					if(existingTeam == null) {
						this.teamsById.put(key,newTeam)
						createdObjects.add(newTeam)
					}
					else {
						// the cached instance is kept and reported as updated
						updatedObjects.add(existingTeam)
					}
				}
				"DELETE" -> {
					
					val deletedId = update.getString("id")
					// The match compares each cached team's id with the response id by scanning
					// the values, not by map key. An unknown id is skipped.
					val deletedTeam = this.teamsById.values.find(){ t -> t.id.equals(deletedId) } ?: continue
					
					this.teamsById.remove(deletedTeam.teamId)
					deletedObjects.add(deletedTeam)
				}
			}
		}
	}
	
	public fun getTeam(teamId: String):UserTeam? {
		return this.teamsById.get(teamId)
	}
}
