package file.browser;

import java.util.ArrayList;
import java.util.List;

import app.model2.BinderPage;
import app.model2.Document2;
import files.BinderFileProvider;

/**
 * What AttachmentCallbacks and BinderFileProvider do by default with a binder page.
 */
public final class AttachmentHelper {

    private AttachmentHelper() {
    }

    /** The page as the one item to share; none without a page. */
    public static List<BinderPage> buildShareItems(AttachmentCallbacks callbacks, BinderPage page) {
        List<BinderPage> items = new ArrayList<>();
        if (page != null) {
            items.add(page);
        }
        return items;
    }

    /** The file the page belongs to; none without a page or file. */
    public static List<Document2> listFiles(BinderFileProvider provider, BinderPage page) {
        List<Document2> files = new ArrayList<>();
        if (page != null && page.getFile() != null) {
            files.add(page.getFile());
        }
        return files;
    }
}
