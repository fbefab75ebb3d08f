/*
 * Gson-mapped configuration of variables, users and teams; toString prints it under the
 * SFBaseConfig label.
 */
package app.evreza

import com.google.gson.annotations.SerializedName

data class EvreZaBaseConfig(
    @SerializedName("variables") val variables: List<BinderListener>,
    @SerializedName("users") val users: List<String>,
    @SerializedName("teams") val teams: List<String>
) {
    override fun toString(): String =
        "SFBaseConfig(variables=$variables, users=$users, teams=$teams)"
}
