/*
 * Callback the presenter uses to render one document's details.
 */
package file.browser;

import app.model2.Document2;
import app.mvp.BaseView;

public interface FileInfoView extends BaseView {

    void showFileInfo(Document2 file);

}
