package app.actionobject;

import app.model2.Document2;

import app.files.FileInfo;

/**
 * Inner subclass bound to the presenter by presenter.super(). It adds the upload hook after the base success
 * handling.
 */
class UploadResourceCallback extends AbsFlowDetailsPresenter.FileCreateCallback {

    final FileInfo fileInfo;
    final AbsFlowDetailsPresenter presenter;
    final boolean shouldNotify;

    UploadResourceCallback(AbsFlowDetailsPresenter presenter, boolean shouldNotify, FileInfo fileInfo) {
        presenter.super();
        this.presenter = presenter;
        this.shouldNotify = shouldNotify;
        this.fileInfo = fileInfo;
    }

    @Override
    public void onSuccess(Document2 obj) {
        super.onSuccess(obj);
        // The hook receives the file key, which may be a generated UUID, and is called only for
        // uploads made with notify set.
        if (shouldNotify) {
            presenter.onResourceUploaded(fileInfo.getKey(), obj);
        }
    }
}
