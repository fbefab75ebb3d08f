/*
 * Presenter for the pending invites screen. initialize creates a FeedLoaderImpl for the binder's
 * id, calls markRead on it with this object as CommentCallbacks and registers on EventBus;
 * attachView then stores the view and loads all items into setListItems. Approve and deny set each
 * feed's position to 20 or 30 and only log the result; list changes reach the view through
 * onLoaded and onUpdated. initialize must run before attachView, or nothing loads, and cleanup
 * clears the service cache and unregisters from EventBus.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.event.BusEvent;

import app.interactor.CommentService;
import app.interactor.FeedLoaderImpl;
import app.interactor.ResultCallback;

import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Feed;
import app.model2.UserBinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PendingInvitesPresenterImpl implements PendingInvitesPresenter, CommentService.CommentCallbacks {
    private static final String TAG = "o1";
    private PendingInvitesView view;
    private Board binder;
    private CommentService inviteService;


    /**
     * Every attach starts a new load, so reattaching the view reloads the list.
     */
    @Override
    public void attachView(PendingInvitesView view) {
        this.view = view;
        subscribePendingInvites();
    }

    @Override
    public void detachView() {
        // Callbacks that arrive after detach are dropped by the null checks on view; the EventBus
        // registration stays until cleanup.
        view = null;
    }

    @Override
    public void approveInviteRequest(Feed feed) {
        if (inviteService != null && feed != null) {
            // 20 is the status value the fragment renders as approved; a null feed or missing
            // service sends nothing.
            inviteService.setPosition(feed, 20, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "approveInviteRequest(), completed.");
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.i(TAG, "approveInviteRequest(), errorCode={}, message={}", errorCode, msg);
                }
            });
        }
    }

    @Override
    public void denyInviteRequest(Feed feed) {
        if (inviteService != null && feed != null) {
            // 30 is the status value the fragment renders as denied.
            inviteService.setPosition(feed, 30, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "denyInviteRequest(), completed.");
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.i(TAG, "denyInviteRequest(), errorCode={}, message={}", errorCode, msg);
                }
            });
        }
    }

    /**
     * Issues one request per feed without waiting for the previous one; a null list does nothing.
     */
    @Override
    public void approveAllRequests(List<Feed> list) {
        Log.i(TAG, "approveAllRequests()");
        if (list != null) {
            for (Feed r : list) {
                approveInviteRequest(r);
            }
        }

    }

    @Override
    public void denyAllRequests(List<Feed> list) {
        Log.i(TAG, "denyAllRequests()");
        if (list != null) {
            for (Feed r : list) {
                denyInviteRequest(r);
            }
        }

    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup()");
        // Nulling the service after clearing its cache makes any later approve, deny or load call
        // a no-op.
        if (inviteService != null) {
            inviteService.clearCache();
            inviteService = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void initialize(UserBinderVO vo) {
        // The service is created only here, so every presenter call before initialize is skipped.
        inviteService = new FeedLoaderImpl();
        // Only the board id is copied into a new Board, which is also what getBinder returns for
        // the screen title.
        UserBinder userBinder = vo.toUserBinder();
        binder = new Board();
        binder.setBoardId(userBinder.getBoardId());
        inviteService.markRead(binder, this);
        EventBus.getDefault().register(this);

    }

    /**
     * Closes the screen when an event of type 153 carries a BoardUser that is neither
     * isOwnerDelegate nor isAccessTypeThreeHundred; other event types are ignored.
     */
    @Subscribe
    public void subscribeEvents(BusEvent event) {
        switch (event.getType()) {
            case 153:
                BoardUser user = (BoardUser) event.getData();
                if (user != null && !user.isOwnerDelegate() && !user.isAccessTypeThreeHundred()) {
                    if (view != null) {
                        view.close();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRemoved(List<Feed> list) {
    }

    @Override
    public void onUpdated(List<Feed> list) {
        // The list passed here is not used by the fragment, which only redraws its current rows.
        if (view != null) {
            view.refreshListItems(list);
        }
    }

    @Override
    public void onLoaded(List<Feed> list) {
        // Replaces the fragment's rows without filtering by status.
        if (view != null) {
            view.replaceListItems(list);
        }
    }

    @Override
    public Board getBinder() {
        return binder;
    }

    /**
     * The loaded collection is copied into an ArrayList because the view takes a List; errors are
     * only logged and leave the list unchanged.
     */
    private void subscribePendingInvites() {
        if (inviteService != null) {
            inviteService.loadAllComments(new ResultCallback<Collection<Feed>>() {
                @Override
                public void onCompleted(Collection<Feed> collection) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    if (view != null && collection != null) {
                        view.setListItems(new ArrayList<>(collection));
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errorCode, message);
                }
            });
        }

    }
}
