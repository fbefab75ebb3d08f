/*
 * Holds a named transaction resource whose url returns the stored uri.
 */
package app.model2

data class TxnResource(val name: String?, val clientUuid: String, val uri: String) {
    val url: String
        get() = uri
}
