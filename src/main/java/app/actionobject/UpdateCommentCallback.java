/*
 * After a reply is updated, reads the display content as a JSON link preview. When it parses and
 * has neither a title nor a subtitle, the preview for its URL is fetched, and UrlPreviewCallback
 * stores it on the parent feed.
 */
package app.actionobject;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import app.model2.Feed;

import app.util2.UrlPreviewUtil;

import app.interactor.ResultCallback;

class UpdateCommentCallback implements ResultCallback<Void> {

    final Feed feed;
    final String text;
    final AbsFlowDetailsPresenter presenter;

    UpdateCommentCallback(AbsFlowDetailsPresenter absFlowDetailsPresenter, String preview, Feed parentFeed) {
        presenter = absFlowDetailsPresenter;
        text = preview;
        feed = parentFeed;
    }

    @Override
    public void onSuccess(Void data) {
        if (!TextUtils.isEmpty(text)) {
            // Empty display content skips the parse; any exception from parsing or from starting
            // the fetch is printed and dropped.
            try {
                Gson gson = new Gson();
                UrlPreviewUtil.LinkPreview preview = gson.fromJson(text, UrlPreviewUtil.LinkPreview.class);
                if ((preview != null) && (TextUtils.isEmpty(preview.getTitle())) && (TextUtils.isEmpty(preview.getSubtitle()))) {
                    UrlPreviewUtil.fetchPreview(preview.getUrl(), new UrlPreviewCallback(this));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e("AbsFlowDetailsPresenter", "updateCommentOffline errorCode = {}, message = {}", errorCode, message);
    }
}
