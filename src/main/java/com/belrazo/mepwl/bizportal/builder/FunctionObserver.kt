/*
 * Adapts a Kotlin lambda into a LiveData Observer that passes each value straight to it.
 */
package com.belrazo.mepwl.bizportal.builder

import androidx.lifecycle.Observer

internal class FunctionObserver<T>(private val function: Function1<T, Unit>) : Observer<T> {
    override fun onChanged(value: T) = function.invoke(value)
}
