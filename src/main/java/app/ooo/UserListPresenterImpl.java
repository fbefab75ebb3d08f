/*
 * Loads the binders shared with one target user or team, sorts them and pushes them to the
 * attached UserListView. init subscribes to a binder transaction service, and every loaded,
 * changed or removed event triggers a full reload; attachView also reloads at once. setTarget
 * chooses the loader: a user gets a profile interactor and a team gets a group interactor.
 * loadUsers uses whichever exists, preferring the user path. destroy releases the loaders and
 * closes the transaction service.
 */
package app.ooo;

import com.belrazo.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model2.BaseObject;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserTeam;

import core.AppContext;

import app.interactor.BinderInteractor;
import app.interactor.BinderTransactionService;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.MemberProfileInteractor;
import app.interactor.MemberProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;

class UserListPresenterImpl implements UserListPresenter, BinderTransactionService.TransactionListener {
    private static final String TAG = "Z";

    /**
     * Wraps compareUsers so the callbacks can sort with Collections.sort.
     */
    Comparator<UserBinder> comparator = (o1, o2) -> compareUsers(o1, o2);

    private UserListView view;

    private User user;

    private UserTeam team;

    private MemberProfileInteractor userLoader;

    private BinderInteractor teamLoader;

    private BinderTransactionService presenceSync;

    /**
     * Orders binders in four groups: conversations, then relations with a non-zero social type,
     * then relations with social type zero, then the rest. Inside a group the newest last feed
     * timestamp comes first. Example: two conversations with timestamps 100 and 200 give
     * Long.compare(200, 100) = 1, so the one at 200 sorts first.
     */
    private static int compareUsers(UserBinder bd1, UserBinder bd2) {
        // Conversations come first
        if (bd1.isConversation() && bd2.isConversation()) {
            return Long.compare(bd2.getLastFeedTimestamp(), bd1.getLastFeedTimestamp());
        }

        if (bd1.isConversation()) {
            return -1;
        }

        if (bd2.isConversation()) {
            return 1;
        }

        // Then relations with a social type, then relations without one
        if (bd1.isRelation() && bd1.getSocialType() != 0
                && bd2.isRelation() && bd2.getSocialType() != 0) {
            return Long.compare(bd2.getLastFeedTimestamp(), bd1.getLastFeedTimestamp());
        }

        if (bd1.isRelation() && bd1.getSocialType() != 0) {
            return -1;
        }

        if (bd2.isRelation() && bd2.getSocialType() != 0) {
            return 1;
        }

        if (bd1.isRelation() && bd1.getSocialType() == 0
                && bd2.isRelation() && bd2.getSocialType() == 0) {
            return Long.compare(bd2.getLastFeedTimestamp(), bd1.getLastFeedTimestamp());
        }

        if (bd1.isRelation() && bd1.getSocialType() == 0) {
            return -1;
        }

        if (bd2.isRelation() && bd2.getSocialType() == 0) {
            return 1;
        }

        // Otherwise newest first
        return Long.compare(bd2.getLastFeedTimestamp(), bd1.getLastFeedTimestamp());
    }

    @Override
    public void setTarget(BaseObject conversation) {
        // Any other object type leaves both loaders null, so loadUsers fetches nothing.
        if (conversation instanceof User) {
            user = (User) conversation;
            userLoader = new MemberProfileInteractorImpl();
            // The user loader is initialized with the application context and the user before any
            // fetch.
            userLoader.init(AppContext.get(), user);
        } else if (conversation instanceof UserTeam) {
            team = (UserTeam) conversation;
            teamLoader = new BizGroupInteractorImpl();
        }
    }

    /**
     * Loading starts on attach. Results only reach a view that is still attached when the callback
     * runs.
     */
    @Override
    public void attachView(UserListView view) {
        this.view = view;
        loadUsers();
    }

    @Override
    public void destroy() {
        if (userLoader != null) {
            userLoader.release();
            userLoader = null;
        }

        // Closing the transaction service stops the reloads that its events trigger.
        if (presenceSync != null) {
            presenceSync.close();
            presenceSync = null;
        }

        if (teamLoader != null) {
            teamLoader.destroy();
            teamLoader = null;
        }

    }

    /**
     * Each transaction event ignores the binders it carries and reloads the whole list from the
     * loader.
     */
    @Override
    public void onTransactionsLoaded(List<UserBinder> datas) {
        loadUsers();
    }

    @Override
    public void onTransactionsChanged(List<UserBinder> datas) {
        loadUsers();
    }

    @Override
    public void detachView() {
        view = null;
    }

    public void loadUsers() {
        if (userLoader != null) {
            // The user path sorts only when a view is attached, and it sorts the callback's list
            // in place.
            userLoader.fetchSharedBinders3(new ResultCallback<List<UserBinder>>() {
                @Override
                public void onCompleted(List<UserBinder> users) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        Collections.sort(users, comparator);
                        view.showUsers(users);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        // A null list makes the adapter clear its rows.
                        view.showUsers(null);
                    }
                }
            });
        } else if (teamLoader != null && team != null) {
            // The team path sorts before checking the view, so the sort runs even when nothing
            // will show the result.
            teamLoader.fetchSharedBinders2(team, new ResultCallback<List<UserBinder>>() {
                @Override
                public void onCompleted(List<UserBinder> users) {
                    Log.i(TAG, "onCompleted()");

                    Collections.sort(users, comparator);

                    if (view != null) {
                        view.showUsers(users);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.showUsers(null);
                    }
                }
            });
        }
    }

    @Override
    public void onTransactionsRemoved(List<UserBinder> datas) {
        loadUsers();
    }

    @Override
    public void init(Void aVoid) {
        // The listener is added before listAllTransactions is called, so events produced by that
        // call can reach this presenter.
        presenceSync = new UserBinderInteractorImpl();
        presenceSync.addListener(this);
        presenceSync.listAllTransactions(true, null);
    }
}
