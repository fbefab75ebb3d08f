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
    val isMemberOnly: Boolean get() = getBooleanProperty("member_only")

    /** A token that was not deactivated (its link still opens the binder). */
    val isActive: Boolean get() = !getBooleanProperty("is_deactivated")

    val createdTime: Long get() = getLongProperty("created_time")

    fun getIsShareToken() = getBooleanProperty("is_share_token")
}
