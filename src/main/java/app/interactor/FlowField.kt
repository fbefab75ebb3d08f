package app.interactor

import org.json.JSONObject

/**
 * A flow's variable (data field): its name, label, type, source and value. customData is a JSON
 * object (isProtected, defaultValue...).
 */
data class FlowField(
    val name: String,
    val label: String,
    val type: String,
    val sourceName: String,
    var stringValue: String,
    val isResolved: Boolean,
    val customData: String,
    val referTo: String,
    val isSourceDeleted: Boolean = false,
    val isMainFlowDdr: Boolean = false,
    val parentSourceName: String = ""
) {
    fun getValue(): String = stringValue

    fun setValue(value: String) {
        stringValue = value
    }

    fun getDisplayName(): String = if (label.isEmpty()) name else label

    fun getDefaultValue(): String = customJson()?.optString("defaultValue") ?: ""

    fun isMasked(): Boolean = customJson()?.optBoolean("isProtected") ?: false

    private fun customJson(): JSONObject? =
        if (customData.isEmpty()) null else try { JSONObject(customData) } catch (e: Exception) { null }
}
