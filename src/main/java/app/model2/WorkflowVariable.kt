/*
 * Reads a workflow variable's name, label, string value, type code and custom data from a
 * BaseObject, and parses the custom data JSON into a VariableCustomData.
 */
package app.model2

import org.json.JSONArray
import org.json.JSONObject

class WorkflowVariable(objectId: String?, itemId: String?) : BaseObject(objectId, itemId) {

    /**
     * Codes to compare against varType, which is read as a plain Int.
     */
    enum class VariableType(val code: Int) {
        VAR_TYPE_DEFAULT(0),
        VAR_TYPE_WORKSPACE_VARIABLE(200) // Workspace variables
    }

    data class VariableCustomData(
        val key: String?,
        val type: String?,
        val options: List<String>?,
        val placeholder: String?,
        val orderNumber: Int
    ) {
        override fun toString(): String {
            return "WSVariablesCustomData(key=$key, type=$type, options=$options, placeholder=$placeholder, orderNumber=$orderNumber)"
        }
    }

    val varType: Int
        get() = super.getInt("var_type_custom")

    val varName: String
        get() = super.getProperty("var_name")

    val varLabel: String
        get() = super.getProperty("var_label")

    val varStringValue: String
        get() = super.getProperty("var_string_value")

    val varCustomData: String
        get() = super.getProperty("var_custom_data")

    /**
     * Returns null when the custom data cannot be parsed.
     */
    fun parseCustomData(): VariableCustomData? {
        try {
            // An empty or malformed string throws here, and the method returns null. Missing
            // fields fall back to org.json defaults: empty strings, empty options and order number
            // 0. For example, {"key":"k","options":["a",1]} gives options ["a","1"] and an empty
            // type.
            val jsonObj = JSONObject(varCustomData)
            val optionsJsonArray = jsonObj.optJSONArray("options") ?: JSONArray()
            val options = List(optionsJsonArray.length()) { idx ->
                optionsJsonArray.optString(idx)
            }

            return VariableCustomData(
                key = jsonObj.optString("key"),
                type = jsonObj.optString("type"),
                options = options,
                placeholder = jsonObj.optString("placeholder"),
                orderNumber = jsonObj.optInt("order_number")
            )
        } catch (e: Exception) {
        }

        return null
    }
}
