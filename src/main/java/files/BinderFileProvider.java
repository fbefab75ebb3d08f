package files;

import java.util.List;

import app.model2.BinderPage;
import file.browser.AttachmentHelper;

/**
 * Gives the files of a binder page (a meeting's shared pages).
 */
public interface BinderFileProvider {

    default List listFilesFor(BinderPage page) {
        return AttachmentHelper.listFiles(this, page);
    }
}
