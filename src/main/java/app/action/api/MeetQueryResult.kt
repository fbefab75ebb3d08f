package app.action.api

import app.model2.UserBinder

/** The meeting a meeting request booked, as read by its id; notFound: the server has no such meeting (code 7). */
data class MeetQueryResult(
    val meet: UserBinder?,
    val notFound: Boolean = false
)
