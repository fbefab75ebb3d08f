/*
 * Presents a Transaction as a top-level Folder that takes its name, sequence and times from the
 * transaction. Its files are the Document2 entries of the transaction's references of type 0 or 5.
 * The same reference filter drives the updated time, the file list and the parent lookup.
 * Equality, hashing and parceling all delegate to the wrapped transaction, so two wrappers of
 * equal transactions are equal.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

class TxnFolder(private val txn: Transaction) : Folder(), Parcelable {

    /**
     * Sets the inherited ids once, at construction, from the transaction.
     */
    init {
        objectId = txn.objectId
        itemId = txn.itemId
    }

    /**
     * Reads back the single parcelable that writeToParcel wrote; the non-null assertion throws if
     * it is absent.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable<Transaction>(Transaction::class.java.classLoader)!!)

    override fun getFolderType(): Int = 20

    override fun getName(): String = txn.title

    override fun getSequence(): Long = txn.sequence

    override fun getCreatedTime(): Long = txn.createdTime

    override fun getUpdatedTime(): Long {
            var updateTime: Long
            val references =
                txn.getReferences { it.getType() == 0 || it.getType() == 5 }
            // Takes the newest reference update, e.g. times 100 and 250 give 250; with no matching
            // references, it falls back to the transaction's last modification time.
            updateTime = if (references.isNotEmpty()) {
                references.maxOf { it.updatedTime }
            } else {
                txn.lastModifiedTime
            }
            return updateTime
        }

    override fun getParent(): Folder? = null

    override fun getFiles(): List<Document2> {
        val files: MutableList<Document2> = ArrayList()
        txn.getReferences { it.getType() == 0 || it.getType() ==
                5 }.forEach {
                files.addAll(
                    it.files.filterIsInstance<Document2>()
                )
            }
        return files
    }

    fun findParentFolder(): Folder? {
        var parent: Folder? = null
        // find stops at the first matching reference that holds a Document2, so parent comes from
        // that reference's first document; if none has one, parent stays null.
        txn.getReferences { it.getType() == 0 || it.getType() ==
                5 }.find { binderRef ->
            val doc = binderRef.files.filterIsInstance<Document2>().firstOrNull()
            doc?.let {
                parent = doc.getParent()
                true
            } == true
        }
        return parent
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(txn, flags)
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val txnFolder = o as TxnFolder

        return txn == txnFolder.txn
    }

    override fun hashCode(): Int {
        return txn.hashCode()
    }

    override fun toString(): String {
        return "TxnFolder(txn=$txn)"
    }

    companion object CREATOR : Parcelable.Creator<TxnFolder> {
        override fun createFromParcel(parcel: Parcel): TxnFolder {
            return TxnFolder(parcel)
        }

        override fun newArray(size: Int): Array<TxnFolder?> {
            return arrayOfNulls(size)
        }
    }
}
