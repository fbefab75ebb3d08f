package file.browser;

import java.util.ArrayList;
import java.util.List;

import app.interactor.BinderRepository;
import app.interactor.ResultCallback;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Document2;
import binder.filepreview.BinderActionsView;

/**
 * What a file viewer's controller does with the binder, its sign file and its files (set the
 * binder, start on a sign file, open a password-protected file), and the two ways a viewer shows
 * pages: all pages of one file, or the pages it was given.
 */
public interface FileOperations {

    void initBinder(Board binder);

    void initSign(Binder2 signatureFile, ResultCallback<Void> callback);

    void validatePassword(Document2 file, String password);

    /** Shows the pages of the file in the view. */
    static void showFileActions(BinderRepository fileService, Document2 file, boolean readOnly,
                                BinderActionsView view, BinderActionsView listener) {
        if (file == null || view == null) {
            return;
        }
        List<BaseObject> pages = new ArrayList<>();
        List<BinderPage> filePages = file.getPages();
        if (filePages != null) {
            pages.addAll(filePages);
        }
        view.onPagesUpdated(pages);
    }

    /** Shows the given pages in the view. */
    static void showPageActions(String viewUrl, List<BinderPage> pages, boolean readOnly, Board binder,
                                BinderActionsView view, BinderActionsView listener) {
        if (view == null) {
            return;
        }
        view.onPagesUpdated(pages == null ? new ArrayList<>() : new ArrayList<>(pages));
    }
}
