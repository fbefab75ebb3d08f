/*
 * Holds the file given by setModel and, on attachView, hands its pages to the view; nothing is
 * pushed if no file was set. Later changes to the file reach the view only through another
 * attachView.
 */
package binder.filepreview;

import app.model2.BinderPage;
import app.model2.Document2;

import java.util.List;

public class FilePreviewPresenterImpl implements FilePreviewPresenter {
    private FilePreviewView view;
    private Document2 file;

    @Override
    public void release() {

    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void setModel(Document2 document) {
        file = document;
    }

    @Override
    public void attachView(FilePreviewView view) {
        this.view = view;
        if (file != null) {
            List<BinderPage> list = file.getPages();
            this.view.setListItems(list);
        }
    }
}
