/*
 * Wraps a response handler; dispatch logs the response, then runs the handler.
 */
package app.callbacks

import app.protocol.Response
import com.belrazo.util.Log

data class DeferredFileUploading(private val block: (Response) -> Unit) {
    fun dispatch(resp: Response) {
        Log.d("Geotagging", "defer: response=$resp")
        block(resp)
    }
}
