package app.evreza

import com.google.gson.annotations.SerializedName
import evreza.EvreZaRole

/**
 * The shadow flow template data of one step (its `evreZaConfig`): the shadow flow's name, the roles to assign, the users
 * and teams that join, and the text and cover the step shows.
 */
class ChatEventHandler(
    @SerializedName("name") val name: String? = null,
    @SerializedName("roles") val roles: MutableList<EvreZaRole> = mutableListOf(),
    @SerializedName("users") val userIds: List<String> = emptyList(),
    @SerializedName("teams") val teamIds: List<String> = emptyList(),
    @SerializedName("cover") val coverPath: String? = null,
    @SerializedName("content") val content: String? = null
)
