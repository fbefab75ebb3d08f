/*
 * Moves one WorkflowStepVO through an Android Parcel. writeToParcel and CREATOR each create an
 * IdentityCollection and hand it to the static write or read, which share it for the whole parcel.
 * That shared map lets an instance reached more than once go out as a bare key after its first
 * copy. The key int leads, then itemId and objectId, in an order that both sides must match.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for one WorkflowStepVO: an identity int, then itemId, objectId, read back in that order.
 */
public class WorkflowStepVO$$Parcelable implements Parcelable, ParcelWrapper<WorkflowStepVO> {

    /**
     * This is the step that writeToParcel writes and getParcel returns.
     */
    private WorkflowStepVO workflowStepVO$$0;

    @SuppressWarnings("UnusedDeclaration")
    public WorkflowStepVO$$Parcelable(WorkflowStepVO workflowStepVO$$0) {
        this.workflowStepVO$$0 = workflowStepVO$$0;
    }

    @Override
    public int describeContents() {
        // Nothing written is a file descriptor, so the mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        // Each top-level write gets its own map, aligned with the new map that createFromParcel
        // uses.
        write(workflowStepVO$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(WorkflowStepVO workflowStepVO$$1, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(workflowStepVO$$1);
        // A key other than -1 means this step is already in the parcel, so only that key is
        // written.
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(workflowStepVO$$1));
            parcel.writeString(workflowStepVO$$1.getItemId());
            parcel.writeString(workflowStepVO$$1.getObjectId());
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public WorkflowStepVO getParcel() {
        return workflowStepVO$$0;
    }

    public static final Creator<WorkflowStepVO$$Parcelable> CREATOR = new Creator<WorkflowStepVO$$Parcelable>() {
        @Override
        public WorkflowStepVO$$Parcelable createFromParcel(Parcel parcel) {
            // A fresh map per parcel keeps these keys matched to the ones written.
            return new WorkflowStepVO$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public WorkflowStepVO$$Parcelable[] newArray(int n) {
            // Android needs this for arrays of the wrapper, with each slot starting null.
            return new WorkflowStepVO$$Parcelable[n];
        }
    };

    public static WorkflowStepVO read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A reserved key without an instance means the object is needed before it exists, so
            // reading stops.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (WorkflowStepVO) identityMap.get(identity);
        } else {
            int key = identityMap.reserve();
            WorkflowStepVO workflowStepVO = new WorkflowStepVO();
            // The step is registered before its fields are read, then stored under the parcel's
            // identity at the end.
            identityMap.put(key, workflowStepVO);
            // itemId comes before objectId, as in write. Reordering only one side swaps the two
            // ids silently.
            workflowStepVO.setItemId(parcel.readString());
            workflowStepVO.setObjectId(parcel.readString());
            identityMap.put(identity, workflowStepVO);
            return workflowStepVO;
        }
    }
}
