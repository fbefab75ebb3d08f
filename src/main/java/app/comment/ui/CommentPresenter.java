/*
 * Backs CommentFragment: it watches the page that holds the position comment and turns edit,
 * delete and reply actions into calls on a BinderPageService, then logs the outcome or updates the
 * view. attachView opens the service once through subscribe, and detachView closes it and clears
 * the field, so the action methods do nothing while detached. Page events go to
 * BinderPageCallbacks, except page deletion, which closes the view, and new position comments,
 * which redraw it. Text bound for the service first passes through the emoticon replacement from
 * ReplacementMap, and the same steps appear in createComment, updatePositionComment and
 * updateComment.
 */
package app.comment.ui;

import app.actionobject.AbsFlowDetailsPresenter;
import format.ReplacementMap;
import app.interactor.BinderPageCallbacks;
import app.interactor.BinderPageService;
import app.interactor.BinderPageServiceImpl;
import app.interactor.ResultCallback;
import livechat.MepClientDelegate;
import app.model2.BinderPage;
import app.model2.Feed;
import app.model2.MediaItem;
import app.model2.PositionComment;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommentPresenter extends AbsFlowDetailsPresenter<CommentView, PositionComment> {
    private static final String TAG;
    /**
     * Non-null only from subscribe until detachView, so it also marks whether this presenter is
     * subscribed.
     */
    private BinderPageService pageService;

    private void subscribe(BinderPage binderPage) {
        // Returns early when already subscribed or when there is no page, so a second attachView
        // does not register a second listener.
        if (this.pageService != null || binderPage == null) {
            return;
        }
        this.pageService = new BinderPageServiceImpl();
        this.pageService.registerCallback(binderPage, new BinderPageService.PageEventListener() {
            @Override
            public void onElementsCreated(List list) {
                BinderPageCallbacks.onElementsCreated(this, list);
            }

            @Override
            public void onElementsDeleted(List list) {
                BinderPageCallbacks.onElementsDeleted(this, list);
            }

            @Override
            public void onElementsUpdated(List list) {
                BinderPageCallbacks.onElementsUpdated(this, list);
            }

            @Override
            public void onPageDeleted() {
                // The screen's subject is gone, so the screen is closed; the view is null after
                // detachView.
                if (CommentPresenter.this.view != null) {
                    CommentPresenter.this.view.close();
                }
            }

            @Override
            public void onPageUpdated() {
                BinderPageCallbacks.onPageUpdated(this);
            }

            @Override
            public void onPageVectorUpdated() {
                BinderPageCallbacks.onPageVectorUpdated(this);
            }

            @Override
            public void onPositionCommentsCreated(List<PositionComment> list) {
                // New position comments only need a redraw of the list.
                if (CommentPresenter.this.view != null) {
                    CommentPresenter.this.view.notifyAdapterChanged();
                }
            }

            @Override
            public void onPositionCommentsDeleted(List<PositionComment> list) {
                BinderPageCallbacks.onPositionCommentsDeleted(this, list);
            }

            @Override
            public void onPositionCommentsUpdated(List list) {
                BinderPageCallbacks.onPositionCommentsUpdated(this, list);
            }
        });
        this.pageService.setEventHandler(MepClientDelegate.getGeotagListener());
        MepClientDelegate.getCallListener();
        this.pageService.addListener(null);
        this.pageService.listPages(null);
    }

    @Override
    public void attachView(CommentView commentView) {
        super.attachView(commentView);
        // baseObject must already be a non-null MediaItem here, or the cast or the getPage call
        // throws.
        this.view = commentView;
        subscribe(((MediaItem) this.baseObject).getPage());
    }

    @Override
    public void detachView() {
        super.detachView();
        // Closing the service and clearing the field lets a later attachView subscribe afresh.
        if (this.pageService != null) {
            this.pageService.close();
            this.pageService = null;
        }
    }

    @Override
    public void onUpdated(List<Feed> list) {
        // Refreshes the view only when an updated feed has the id of the draft flow's base-object
        // feed; other updates are ignored, and a list that holds that id twice refreshes twice.
        if (list != null && this.draftFlow != null && this.draftFlow.getBaseObjectFeed() != null) {
            for (Feed feed : list) {
                if (TextUtils.equals(feed.getId(), this.draftFlow.getBaseObjectFeed().getId())) {
                    if (this.view != null) {
                        this.view.notifyAdapterChanged();
                    }
                }
            }
        }
    }

    /**
     * Paging and pull-to-refresh need no work on this screen.
     */
    @Override
    public void onPageChanged(int position) {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void createComment(String text, List<String> list) {
        // Needs a subscribed service and otherwise does nothing. The text goes out after emoticon
        // replacement, together with the mention ids in list and the base object, and the outcome
        // is only logged. The mention picker is shown as soon as the request is made, without
        // waiting for its result.
        if (this.pageService == null) {
            return;
        }
        String replaced;
        String original;
        // Replace emoticon codes; the original text is kept only when something was replaced
        if (!TextUtils.isEmpty(text)) {
            // replaceAll reads each key as a regular expression and each value as a replacement
            // string, in which $ and backslash are special. Entries apply in map order, each to
            // the previous result. For example, with an entry mapping a to b, cat becomes cbt and
            // original keeps cat; with no match, original is the empty string.
            Iterator<Map.Entry<String, String>> it = ReplacementMap.getReplacements().entrySet().iterator();
            replaced = text;
            while (it.hasNext()) {
                Map.Entry<String, String> next = it.next();
                replaced = replaced.replaceAll(next.getKey().toString(), next.getValue().toString());
            }
            original = replaced.equals(text) ? "" : text;
        } else {
            // Null or empty text is passed on unchanged in both slots.
            replaced = text;
            original = replaced;
        }
        this.pageService.createBinderFile(replaced, original, list, null, 0L, this.baseObject, null, null, new ResultCallback<MediaItem>() {
            @Override
            public void onSuccess(MediaItem mediaItem) {
                Log.i(CommentPresenter.TAG, "PAGE createComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String errorReason) {
                Log.e(CommentPresenter.TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, errorReason);
            }
        });
        if (this.view != null) {
            this.view.showMentionPicker(list, this.teamMembers);
        }
    }

    protected void deleteComment(Feed feed) {
        // Returns silently for a null feed, for a feed without a page comment, or when there is no
        // service; the result is only logged.
        if (feed == null) {
            return;
        }
        MediaItem pageComment = feed.getPageComment();
        if (pageComment == null) {
            return;
        }
        if (this.pageService != null) {
            this.pageService.deleteFile(pageComment, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(CommentPresenter.TAG, "PAGE deleteComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorReason) {
                    Log.e(CommentPresenter.TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, errorReason);
                }
            });
        }
    }

    public void updatePositionComment(String text) {
        // Edits the text of the position comment itself. A missing base object is logged and
        // ignored, a missing service is ignored silently, and only success reaches the view.
        if (this.baseObject == null) {
            Log.w(TAG, "updatePositionComment: no base object!");
            return;
        }
        if (this.pageService != null) {
            String replaced;
            String original;
            // Replace emoticon codes; the original text is kept only when something was replaced
            if (!TextUtils.isEmpty(text)) {
                Iterator<Map.Entry<String, String>> it = ReplacementMap.getReplacements().entrySet().iterator();
                replaced = text;
                while (it.hasNext()) {
                    Map.Entry<String, String> next = it.next();
                    replaced = replaced.replaceAll(next.getKey().toString(), next.getValue().toString());
                }
                original = replaced.equals(text) ? "" : text;
            } else {
                replaced = text;
                original = replaced;
            }
            this.pageService.updateFile((MediaItem) this.baseObject, replaced, original, null, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (CommentPresenter.this.view != null) {
                        CommentPresenter.this.view.removeFeeds(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorReason) {
                    Log.e(CommentPresenter.TAG, "updateComment - onError() called with: errorCode = {}, message = {}", errorCode, errorReason);
                }
            });
        }
    }

    public void deletePositionComment() {
        if (this.baseObject == null) {
            Log.w(TAG, "deletePositionComment: no base object!");
            return;
        }
        if (this.pageService != null) {
            // On success the screen closes, because the comment it shows no longer exists.
            this.pageService.deleteFile((MediaItem) this.baseObject, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (CommentPresenter.this.view != null) {
                        CommentPresenter.this.view.close();
                    }
                }

                @Override
                public void onError(int errorCode, String errorReason) {
                    Log.e(CommentPresenter.TAG, "onError() called with: errorCode = {}, message = {}", errorCode, errorReason);
                }
            });
        }
    }

    public void subscribeFeeds() {
        // Starts loading replies through the base class's commentInteractor; CommentFragment calls
        // this once the flow data is ready.
        if (this.commentInteractor != null) {
            this.commentInteractor.loadComments(null);
        } else {
            Log.w(TAG, "subscribeFeeds: no base object!");
        }
    }

    public void updateComment(Feed feed, String text, List<String> list) {
        // Edits the page comment behind one reply feed and forwards list as mention ids; the
        // fragment's sendNewComment comes here. A null feed, a missing page comment or a missing
        // service makes it return without a log.
        if (feed == null) {
            return;
        }
        MediaItem pageComment = feed.getPageComment();
        if (pageComment == null) {
            return;
        }
        if (this.pageService != null) {
            String replaced;
            String original;
            // Replace emoticon codes; the original text is kept only when something was replaced
            if (!TextUtils.isEmpty(text)) {
                Iterator<Map.Entry<String, String>> it = ReplacementMap.getReplacements().entrySet().iterator();
                replaced = text;
                while (it.hasNext()) {
                    Map.Entry<String, String> next = it.next();
                    replaced = replaced.replaceAll(next.getKey().toString(), next.getValue().toString());
                }
                original = replaced.equals(text) ? "" : text;
            } else {
                replaced = text;
                original = replaced;
            }
            this.pageService.updateFile(pageComment, replaced, original, list, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(CommentPresenter.TAG, "PAGE updateComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorReason) {
                    Log.e(CommentPresenter.TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, errorReason);
                }
            });
        }
    }

    static {
        TAG = "b";
    }
}
