/*
 * Event listener that receives data of type T with a Boolean ResultCallback.
 */
package app.callbacks

import app.interactor.ResultCallback
import java.util.EventListener

interface DataListener<T> : EventListener {
    fun deliver(data: T, callback: ResultCallback<Boolean>)
}
