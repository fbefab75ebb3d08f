package envelopedata

import com.google.gson.annotations.SerializedName

/**
 * The documents of a DocuSign envelope or template, as the envelope data of its transaction lists
 * them ("documents": each with its document_id and name).
 */
class DSDocumentList {
    @SerializedName("documents")
    var items: List<Item>? = null

    class Item {
        @SerializedName("document_id")
        var id: String? = null
        var name: String? = null
    }
}
