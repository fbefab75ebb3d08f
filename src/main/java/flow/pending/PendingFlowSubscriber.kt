/*
 * Tracks one subscriber's hold on a Flow. onRequest takes a fresh token only when none is held,
 * and drainRequest resets the token and continuation, then returns whatever continuations the Flow
 * gives back on release.
 */
package flow.pending

import flow.internal.Subscriber
import kotlin.coroutines.Continuation

/**
 * Slot of a [Flow] holding a subscriber's token and its suspended continuation.
 */
internal class PendingFlowSubscriber : Subscriber<Flow<*>>() {

    /**
     * A negative value means no token is held, which is the only state in which onRequest
     * succeeds.
     */
    @JvmField
    var requestedToken = -1L
    @JvmField
    var downstream: Continuation<Unit>? = null

    override fun onRequest(s: Flow<*>) : Boolean {
        if (requestedToken >= 0L) return false
        requestedToken = s.newToken()
        return true
    }

    override fun drainRequest(s: Flow<*>): Array<Continuation<Unit>> {
        val token = requestedToken
        requestedToken = -1L
        downstream = null
        return s.releaseToken(token)
    }

}
