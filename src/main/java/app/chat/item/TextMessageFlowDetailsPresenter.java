/*
 * Drives the text-comment detail screen: it keeps the feed being shown, loads comments through
 * commentInteractor and pushes results to the TextMessageFlowDetailsView. A change event naming
 * the tracked feed closes the view, and a removal naming it refreshes the view's adapter and menu.
 * Deleting the comment or its URL preview and linking a bot account run through interactor
 * callbacks, and a bot postback runs as a task. Each interactor callback checks view for null
 * before using it, since the view may be gone by then.
 */
package app.chat.item;


import org.greenrobot.eventbus.Subscribe;
import android.text.TextUtils;

import com.belrazo.binder.ui.chat.BotPostbackTask;
import com.belrazo.binder.ui.chat.ChatPresenterImpl;
import com.belrazo.util.Log;

import java.util.List;

import app.actionobject.AbsFlowDetailsPresenter;
import app.event.BusEvent;
import app.interactor.ResultCallback;
import app.model2.Feed;
import app.model2.MediaItem;

public class TextMessageFlowDetailsPresenter extends
        AbsFlowDetailsPresenter<TextMessageFlowDetailsView, MediaItem> {

    /**
     * Set by the fragment's onCreate and cleared in onDetach. While it is null, the change and
     * removal callbacks do nothing.
     */
    private Feed trackedFeed;

    protected void setTrackedFeed(Feed trackedFeed) {
        this.trackedFeed = trackedFeed;
    }

    /**
     * Only logs a warning when the base class has no commentInteractor.
     */
    public void subscribeFeeds() {
        if (commentInteractor != null) {
            commentInteractor.loadComments(null);
        } else {
            Log.w("TextMessageFlowDetailsPresenterImpl", "subscribeFeeds: no base object!");
        }
    }

    /**
     * A change to the tracked feed closes the screen. The loop does not stop at the first match,
     * so a list holding the id twice calls close twice.
     */
    @Override
    public void onFeedsChanged(List<Feed> feeds) {
        if (feeds != null && trackedFeed != null) {
            for (Feed changed : feeds) {
                if (TextUtils.equals(changed.getId(), trackedFeed.getId()) && view != null) {
                    view.close();
                }
            }
        }
    }

    @Override
    public void onFeedsLoaded(List<Feed> feeds) {

    }

    /**
     * A removal naming the tracked feed redraws the adapter and rebuilds the menu, so actions that
     * no longer apply can drop out.
     */
    @Override
    public void onFeedItemRemoved(List<Feed> feeds) {
        if (feeds != null && trackedFeed != null) {
            for (Feed changed : feeds) {
                if (TextUtils.equals(changed.getId(), trackedFeed.getId()) && view != null) {
                    view.notifyAdapterChanged();
                    view.invalidateMenu();
                }
            }
        }
    }

    @Override
    public void onBinderTooManyFeeds() {
        Log.d("TextMessageFlowDetailsPresenterImpl", "onBinderTooManyFeeds()");
    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onSessionsUpdated() {

    }

    @Override
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {

        switch (event.getType()) {
            // 179 is the action id that the fragment's forward option puts in the picker
            // arguments.
            case 179: {
                ChatPresenterImpl.handleTextCopyTo(event, view);
                break;
            }
        }
        super.onSubscribeEvent(event);
    }

    /**
     * Clearing the feed makes later change events match nothing after the view is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        trackedFeed = null;
    }

    /**
     * The fragment passes the user id, account and location id tags as botId, atchId and clientId.
     * The loading indicator is shown before the task starts.
     */
    public void sendBotPostback(Feed chat, String botId,
                                String atchId, String clientId, String locale) {
        showLoading();
        new BotPostbackTask(chat, botId, atchId, clientId, locale, view).execute();
    }

    /**
     * Removes the preview through updateStatus. On success the view rebuilds its menu and shows a
     * toast; on failure it shows the retry dialog.
     */
    public void deleteUrlPreview() {
        if (baseObject == null) return;
        if (commentInteractor != null) {
            commentInteractor.updateStatus(baseObject, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.onUrlPreviewDeleted();
                    }
                    Log.i("TextMessageFlowDetailsPresenterImpl", "deleteURLPreview: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.showDeleteUrlPreviewError();
                    }
                    Log.e("TextMessageFlowDetailsPresenterImpl", "deleteURLPreview: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Returns early with no base object. The outcome is only logged, with no view call made here.
     */
    public void deleteComment() {
        if (baseObject == null) {
            return;
        }

        if (commentInteractor != null) {
            commentInteractor.deleteAttachment(baseObject, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i("TextMessageFlowDetailsPresenterImpl", "deleteComment: success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("TextMessageFlowDetailsPresenterImpl", "deleteComment: errorCode = {}, message = {}",
                            errorCode, message);
                }
            });
        }
    }

    /**
     * On success the returned string is opened as a URL by the view. Both outcomes hide the
     * loading indicator.
     */
    public void linkBotAccount(Feed binder) {
        showLoading();
        if (commentInteractor != null) {
            commentInteractor.linkBotAccount(binder, new ResultCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    hideLoading();
                    if (view != null)
                        view.openUrl(result);
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideLoading();
                }
            });
        }
    }

    @Override
    public void onUpToDateChanged(boolean upToDate) {
        super.onUpToDateChanged(upToDate);
    }
}
