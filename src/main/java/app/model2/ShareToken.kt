package app.model2

class ShareToken(objectId: String, itemId: String) : BaseObject(objectId, itemId) {
    /**
     * Read once on first access.
     */
    val sequence by lazy { getLongProperty("sequence") }
    /**
     * An absent token yields "" rather than null.
     */
    override fun getToken(): String = getProperty("token") ?: ""
    fun getIsMemberOnly() = getBooleanProperty("member_only")

    fun getIsShareToken() = getBooleanProperty("is_share_token")
}
