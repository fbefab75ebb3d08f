package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;


/**
 * The ids of a page of a binder, and whether it is a page of a signature file.
 */
@Parcel
public class BinderPageVO extends EntityVO {

    public static final String NAME = "BinderPageVO";

    private boolean signFile;

    public boolean isSignFile() {
        return signFile;
    }

    /** Whether the object is a signature file (opened as one) rather than a plain file. */
    public void setSignFile(boolean signFile) {
        this.signFile = signFile;
    }
}
