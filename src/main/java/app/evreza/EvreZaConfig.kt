/*
 * Gson-mapped pairing of a sequence number with the base configuration read from the
 * shadow_flow_config key.
 */
package app.evreza

import com.google.gson.annotations.SerializedName

data class EvreZaConfig(
    @SerializedName("sequence") val sequence: Long,
    @SerializedName("shadow_flow_config") val evreZaConfig: EvreZaBaseConfig
) {
    override fun toString(): String =
        "SFConfig(sequence=$sequence, evreZaConfig=$evreZaConfig)"
}
