package file.browser;

import app.model2.BinderPage;
import app.model2.Document2;

/**
 * A presenter that opens and shares the files of a chat for the file screens (FileOpener and the
 * session cache hold it while a file is open).
 */
public interface AttachmentCallbacks {

    /** A page of the open file was deleted. */
    default void onPageDeleted(BinderPage page) {
    }

    /** The open file's status changed (e.g. its conversion finished). */
    default void onFileStatusChanged(Document2 file) {
    }

    /** The items to share for a page (a page is shared as itself). */
    default java.util.List buildShareItems(BinderPage page) {
        return AttachmentHelper.buildShareItems(this, page);
    }

    /** The files attached to a page that the presenter holds (none unless it keeps them). */
    default java.util.List<app.model2.BaseObject> getAttachments(BinderPage page) {
        return java.util.Collections.emptyList();
    }
}
