package app.evreza

import app.model2.BaseObject
import app.model2.User
import app.model2.UserTeam
import com.google.gson.Gson

/**
 * Reads a step's shadow flow data, and writes the assignments made for each step into the
 * config sent with the new flow.
 */
object EvreZaParser {
    private val gson = Gson()

    @JvmStatic
    fun parse(json: String?): ChatEventHandler =
        if (json.isNullOrEmpty()) ChatEventHandler() else gson.fromJson(json, ChatEventHandler::class.java) ?: ChatEventHandler()

    @JvmStatic
    fun toJsonArray(steps: List<EvreZaStepData>): String = gson.toJson(steps.map { data ->
        val variables = data.data.roles.map { role -> BinderListener(role.roleId, idOf(role.assignee?.obj)) }
        val users = data.extraParticipants.mapNotNull { (it.obj as? User)?.userId }
        val teams = data.extraParticipants.mapNotNull { (it.obj as? UserTeam)?.teamId }
        EvreZaConfig(data.step.sequence, EvreZaBaseConfig(variables, users, teams))
    })

    private fun idOf(obj: Any?): String? = when (obj) {
        is User -> obj.userId
        is UserTeam -> obj.teamId
        is BaseObject -> obj.id
        else -> null
    }
}
