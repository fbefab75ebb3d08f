package util;

import app.model2.BinderReference;

/**
 * Whether the file a reference points at may no longer be downloaded: it, or its original, was
 * deleted.
 */
public final class FileRestrictions {
    private FileRestrictions() {
    }

    public static boolean isRestricted(BinderReference reference) {
        return reference != null && (reference.isDeleted() || reference.isOriginalFileDeleted());
    }
}
