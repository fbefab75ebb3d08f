/*
 * Adapts a Kotlin lambda to a LiveData Observer, passing each value to it.
 */
package app.placeholder

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class FunctionObserver<T>(private val function: (T?) -> Unit) : Observer<T>,
    FunctionAdapter {
    override fun onChanged(value: T) {
        return function.invoke(value)
    }

    /**
     * Wrappers around the same function are equal and hash alike, so a new wrapper matches one
     * registered earlier.
     */
    override fun equals(other: Any?): Boolean {
        return (other is Observer<*> && other is FunctionAdapter
                && getFunctionDelegate() == other.getFunctionDelegate())
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
