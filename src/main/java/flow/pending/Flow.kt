package flow.pending

import kotlin.coroutines.Continuation

/**
 * Hands out subscriber tokens (the index of the next value a subscriber reads) and keeps the
 * emitters that wait until the slowest subscriber has moved on.
 */
class Flow<T> {
    private var emitted = 0L
    private val tokens = ArrayList<Long>()
    private val waiting = ArrayList<Continuation<Unit>>()

    /** A new subscriber starts at the next value. */
    fun newToken(): Long {
        val token = emitted
        tokens.add(token)
        return token
    }

    /** Drops a subscriber's token; with it gone, the waiting emitters may go on. */
    fun releaseToken(token: Long): Array<Continuation<Unit>> {
        tokens.remove(token)
        val resumed = waiting.toTypedArray()
        waiting.clear()
        return resumed
    }
}
