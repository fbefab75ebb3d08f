package util;

import app.model2.Binder2;

/**
 * What may be done with a sign file (an e-sign document) from the page viewer's sign file menu.
 */
public final class SignFileUtils {

    private SignFileUtils() {
    }

    /** A sign file may be renamed until it is sent for signature (pending or completed: closed). */
    public static boolean isRenamable(Binder2 file) {
        return file != null && !file.isClosed();
    }

    /** A sign file may be copied once it is no longer being prepared. */
    public static boolean isCopyable(Binder2 file) {
        return file != null && !file.isPreparing();
    }

    /** The sign file was not made from a file of a binder: it has no original resource. */
    public static boolean hasUnknownOrigin(Binder2 file) {
        return file != null && file.getOriginalResource() == null;
    }
}
