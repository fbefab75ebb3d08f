package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Binder2;
import app.model2.Document2;

/**
 * The ids of a file of a binder, and whether it is a signature file.
 */
@Parcel
public class BinderFileVO extends EntityVO {

    public static final String NAME = "BinderFileVO";

    private boolean signFile;

    public boolean isSignFile() {
        return signFile;
    }

    /** Whether the object is a signature file (opened as one) rather than a plain file. */
    public void setSignFile(boolean signFile) {
        this.signFile = signFile;
    }

    /** A Document2 that holds only the two ids. */
    public Document2 toBinderFile() {
        Document2 o = new Document2();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }

    /** A Binder2 that holds only the two ids. */
    public Binder2 toSignatureFile() {
        Binder2 o = new Binder2();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }
}
