/*
 * Holds a step group's id, completion type and name, and serialises them to JSON; toJson writes a
 * null name as an empty string.
 */
package app.callbacks

import org.json.JSONObject

data class StepGroup(
    val uuid: String,
    val completionType: Int,
    private val name: String?,
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("step_group_id", uuid)
        json.put("completion_type", completionType)
        json.put("name", name ?: "")
        return json
    }
}
