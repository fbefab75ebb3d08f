/*
 * Presenter pairing a FilePreviewView with a Document2 model; it adds no methods.
 */
package binder.filepreview;

import app.mvp.Presenter;

import app.model2.Document2;

public interface FilePreviewPresenter extends Presenter<FilePreviewView, Document2> {
}
