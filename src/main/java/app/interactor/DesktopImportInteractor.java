package app.interactor;

import app.model2.ImportEntry;
import app.model2.ImportTarget;
import app.model2.User;

/**
 * Brings files picked on the user's desktop into a binder.
 */
public interface DesktopImportInteractor {
    /** For this user; options may be null. */
    void init(User user, Object options);

    void importFiles(ImportEntry entry, ImportTarget target, String userBoardId, ResultCallback<Void> callback);

    void release();
}
