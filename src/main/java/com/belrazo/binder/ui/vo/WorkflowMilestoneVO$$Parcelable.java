/*
 * Moves one WorkflowMilestoneVO through an Android Parcel. writeToParcel and CREATOR each start a
 * new IdentityCollection and pass it to the static write or read. The shared map lets an instance
 * reached twice in one parcel be written once and read back as one object. The key int is written
 * first, then itemId and objectId, and both methods must keep that order.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one WorkflowMilestoneVO: an identity int, then itemId, objectId, read back in that order.
 */
public class WorkflowMilestoneVO$$Parcelable implements Parcelable, ParcelWrapper<WorkflowMilestoneVO> {

    /**
     * This is the instance that writeToParcel writes and getParcel returns.
     */
    private WorkflowMilestoneVO workflowMilestoneVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public WorkflowMilestoneVO$$Parcelable(WorkflowMilestoneVO workflowMilestoneVO$$0) {
        this.workflowMilestoneVO$$0 = workflowMilestoneVO$$0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are among the written values, so the mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // A new map per top-level write keeps keys local to this parcel, in step with
        // createFromParcel.
        write(workflowMilestoneVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(WorkflowMilestoneVO workflowMilestoneVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(workflowMilestoneVO$$1);
        // -1 means not yet written. Any other key means the instance is already in this parcel, so
        // only the key goes out and read returns the earlier object.
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The key from put goes first, because read takes that int before any field.
            parcel.writeInt(identityMap.put(workflowMilestoneVO$$1));
            parcel.writeString(workflowMilestoneVO$$1.getItemId());
            parcel.writeString(workflowMilestoneVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public WorkflowMilestoneVO getParcel() {
        return workflowMilestoneVO$$0;
    }

    public static final Creator<WorkflowMilestoneVO$$Parcelable> CREATOR = new Creator<WorkflowMilestoneVO$$Parcelable>() {
        @Override
        public WorkflowMilestoneVO$$Parcelable createFromParcel(Parcel parcel) {
            // The new map here mirrors the one that writeToParcel used, so the keys line up.
            return new WorkflowMilestoneVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public WorkflowMilestoneVO$$Parcelable[] newArray(int n) {
            // Android needs this for arrays of the wrapper, and every slot starts null.
            return new WorkflowMilestoneVO$$Parcelable[n];
        }
    };

    public static WorkflowMilestoneVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A reserved key with no instance behind it means an object is needed while it is
            // still unbuilt, so the read throws.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (WorkflowMilestoneVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            WorkflowMilestoneVO workflowMilestoneVO = new WorkflowMilestoneVO();
            // The instance is registered under the reserved key before its fields are read, and
            // after the last read it is filed under the parcel's identity.
            identityMap.put(key, workflowMilestoneVO);
            // itemId is read before objectId, matching write. Changing only one side swaps the ids
            // without any error.
            workflowMilestoneVO.setItemId(parcel.readString());
            workflowMilestoneVO.setObjectId(parcel.readString());
            identityMap.put(identity, workflowMilestoneVO);
            return workflowMilestoneVO;
        }
    }
}
