package app.evreza

/**
 * Status values of a transaction step as the flow views read them.
 */
object MeetFile {
    /** A step waiting for its assignee. */
    const val STATUS_PENDING = 10

    @JvmStatic
    fun isPendingStatus(status: Int): Boolean = status == STATUS_PENDING
}
