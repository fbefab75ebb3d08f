package flow.internal

import kotlin.coroutines.Continuation

/**
 * A subscriber's slot in a flow of type [F]: taken by [onRequest], given back by [drainRequest].
 */
abstract class Subscriber<F> {
    /** Takes the slot for a new request on [s]; false when the slot is already taken. */
    abstract fun onRequest(s: F): Boolean

    /** Frees the slot; returns the continuations that may resume now. */
    abstract fun drainRequest(s: F): Array<Continuation<Unit>>
}
