/*
 * Describes a stamp whose name, sequence and resource path are read from its base object's
 * properties. retrieveProperty builds a RETRIEVE_PROPERTY request for this object and item, asking
 * only for the resource path. It sends the request through ServiceClient and hands the reply to
 * ResourceDownloadListener, which wraps the caller's callback.
 */
package app.model2

import app.protocol.Request
import app.protocol.Response
import app.callbacks.InitialsCallback
import com.belrazo.util.Log
import java.util.UUID

/**
 * Stamp resource identified by its object id and item id.
 */
data class Stamp(private var stampObjectId: String?, private var stampItemId: String?) : BaseObject(stampObjectId, stampItemId) {

    /**
     * Retrieve the stamp's resource path property
     *
     * @param listener callback for the async result
     */
    fun retrieveProperty(listener: Callback) {
        val request = Request("RETRIEVE_PROPERTY")
        // Each call gets a new random request id.
        request.setRequestId(UUID.randomUUID().toString())
        request.setObjectId(objectId)
        request.setItemId(id)
        request.addDataItem("properties", listOf("resource_path"))
        request.setFlag(true)
        ServiceClient.sendRequest(request, ResourceDownloadListener(listener))
    }

    val resourcePath: String
        get() = super.getProperty("resource_path")

    val resourceName: String
        get() = super.getProperty("name")

    val sequence: Long
        get() = super.getLongProperty("sequence")

    internal class ResourceDownloadListener(listener: Callback?) : InitialsCallback("signature", listener) {
        override fun onResponse(response: Response, requestId: String) {
            // Base callback handling runs first on every response; only success is then logged.
            super.onResponse(response, requestId)
            if (response.isSuccess()) {
                Log.d(TAG, "downloadResource success")
            }
        }

        companion object {
            private const val TAG = "Stamp"
        }
    }
}
