/*
 * Writes a fetched link preview back as JSON onto the parent feed through the presenter's comment
 * service. An exception, such as when release has already cleared that service, is only logged,
 * and a failed fetch is ignored.
 */
package app.actionobject;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import app.util2.UrlPreviewUtil;

class UrlPreviewCallback implements UrlPreviewUtil.Callback {

    final UpdateCommentCallback callback;

    UrlPreviewCallback(UpdateCommentCallback updateCommentCallback) {
        callback = updateCommentCallback;
    }

    @Override
    public void onLoaded(UrlPreviewUtil.LinkPreview preview) {
        try {
            callback.presenter.commentInteractor.updateUrlPreview(callback.feed, new Gson().toJson(preview), null, null);
        } catch (Exception e) {
            Log.e("AbsFlowDetailsPresenter", "parse url preview error");
        }
    }

    @Override
    public void onError() {

    }
}
