/*
 * Adapts a one-argument Kotlin function into a LiveData Observer. Each onChanged value is passed
 * straight to that function. Equality and hashing use the wrapped function, so two adapters around
 * the same function compare equal.
 */
package app.workflow

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver(private val onCallback: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> {
        return onCallback
    }

    /**
     * Returns true only when the other object is both an Observer and a FunctionAdapter with an
     * equal delegate. Anything else, including a plain Observer, is unequal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            getFunctionDelegate() == other.getFunctionDelegate()
        } else {
            false
        }
    }

    /**
     * Hashes the delegate, so hashCode stays consistent with equals.
     */
    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(value: Any?) {
        onCallback.invoke(value)
    }
}
