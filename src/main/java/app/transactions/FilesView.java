/*
 * View contract through which a presenter delivers the FormWidget list to display.
 */
package app.transactions;

import app.model2.FormWidget;

import java.util.List;

import app.mvp.BaseView;

public interface FilesView extends BaseView {
    void showFiles(List<FormWidget> files);
}
