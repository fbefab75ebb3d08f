package app.evreza

import com.google.gson.annotations.SerializedName

/**
 * One variable of a shadow flow's base config: the role variable and the id assigned to it.
 */
class BinderListener(
    @SerializedName("name") val name: String? = null,
    @SerializedName("value") val value: String? = null
)
