/*
 * View that is handed a file's pages to show through setListItems.
 */
package binder.filepreview;

import app.mvp.BaseView;

import app.model2.BinderPage;

import java.util.List;

public interface FilePreviewView extends BaseView {
    void setListItems(List<BinderPage> list);
}
