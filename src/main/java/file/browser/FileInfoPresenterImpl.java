/*
 * Keeps one Document2 and pushes it to the view as soon as the view attaches. start does nothing,
 * and detachView only drops the view reference.
 */
package file.browser;

import app.model2.Document2;

public class FileInfoPresenterImpl implements FileInfoPresenter {
    private FileInfoView view;
    private Document2 file;

    @Override
    public void start() {
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Must be called before attachView; otherwise showFileInfo receives null.
     */
    @Override
    public void setFile(Document2 file) {
        this.file = file;
    }

    @Override
    public void attachView(FileInfoView view) {
        this.view = view;
        view.showFileInfo(file);
    }
}
