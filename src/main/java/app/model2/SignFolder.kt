/*
 * Presents an optional Binder2 as a Folder with no parent, whose only file is that binder. Name,
 * times and sequence come from the binder. Without one, the folder is identified by itemId and
 * dated by lastSignedDate. Parceling writes the binder, and writes the id and date after it only
 * when the binder is null.
 */
package app.model2

import android.os.Parcel
import android.os.Parcelable

// 一个binder算作一个SignFolder
data class SignFolder(private val file: Binder2?) : Folder(), Parcelable {

    /**
     * Used as the updated time only when there is no binder.
     */
    var lastSignedDate = 0L

    private val lazyItem = lazy { file?.workflowStep }

    init {
        itemId = file?.itemId
        objectId = file?.objectId
    }

    constructor(parcel: Parcel) : this(
        parcel.readParcelable<Binder2>(Binder2::class.java.classLoader)
    ) {
        // The primary constructor has already copied the ids from a non-null binder, so the extra
        // fields are read only for a folder with no binder, matching writeToParcel.
        if (file == null) {
            itemId = parcel.readString()
            lastSignedDate = parcel.readLong()
        }
    }

    constructor(id: String, lastSignedDate: Long) : this(null) {
        itemId = id
        this.lastSignedDate = lastSignedDate
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignFolder) return false
        // Two folders without a binder are equal when their item ids match; hashCode follows the
        // same split.
        return file == other.file && (file != null || itemId == other.itemId)
    }

    override fun hashCode(): Int = file?.hashCode() ?: (itemId?.hashCode() ?: 0)

    override fun getName(): String = file?.name.orEmpty()

    override fun getCreatedTime(): Long = file?.createdTime ?: 0

    override fun getUpdatedTime(): Long = file?.updatedTime ?: lastSignedDate

    override fun getParent(): Folder? = null

    override fun getSequence(): Long = file?.sequence ?: 0

    override fun getFolderType(): Int = 30

    override fun getFiles(): MutableList<Document2> {
        return mutableListOf<Document2>().also { inner ->
            file?.let { inner.add(it) }
        }
    }

    /**
     * The binder goes into the parcel; with no binder, the id and lastSignedDate follow it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(file, flags)
        if (file == null) {
            parcel.writeString(itemId)
            parcel.writeLong(lastSignedDate)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SignFolder> {
        override fun createFromParcel(parcel: Parcel): SignFolder {
            return SignFolder(parcel)
        }

        override fun newArray(size: Int): Array<SignFolder?> {
            return arrayOfNulls(size)
        }
    }
}
