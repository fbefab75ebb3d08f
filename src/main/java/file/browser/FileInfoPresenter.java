/*
 * Presenter contract that ties a FileInfoView to the Document2 it displays.
 */
package file.browser;

import app.model2.Document2;
import app.mvp.Presenter;

public interface FileInfoPresenter extends Presenter<FileInfoView, Document2> {
}
