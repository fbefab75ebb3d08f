/*
 * Loads a signature binder through a BinderController, follows its repository events and event-bus
 * events, and pushes signee lists, progress and errors to a BinderView. init must run before
 * attachView, because attachView registers with the controller that init creates. In home mode the
 * home folder is fetched first and its binder is loaded; a later onUpToDateChanged copies the
 * local binder into that folder, resets it and applies the selected signee edits. showErrors is
 * the save path: page elements, then signee elements, then the signing order, then the binder is
 * opened. Callbacks and setters fill the binder fields that later steps read.
 */
package app.attachment;

import app.core.InteractorFactory;
import app.event.BusEvent;
import app.interactor.BinderController;
import app.interactor.BinderInteractor;
import app.interactor.BinderRepository;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SignatureInteractorImpl;
import app.model2.BaseObject;
import app.model2.BinderElement;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.PageElement;
import app.model2.SignatureElement;
import app.model2.SigneeElements;
import app.model2.Submission;
import app.model2.User;
import app.model2.UserBinder;

import app.mvp.BasePresenter;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BinderPresenter extends BasePresenter<BinderView,Board> implements PageListView, BinderRepository.BinderEventListener{
    private static final String TAG = "v";
    /**
     * Board given to init; its board id is the binder loaded when not in home mode.
     */
    private Board binderInfo;

    private BinderController binderController;
    /**
     * Only created in init and released in release; nothing else here calls it.
     */
    private BinderInteractor subscription;

    /**
     * Set by showDetail or by the copy in syncBinder; save, delete and notification calls all
     * dereference it, so it must be set before they run.
     */
    private Binder2 remoteBinder;
    /**
     * Binder given through showItem; syncBinder copies it into the home folder, and applyItemEdits
     * matches its signees by index against the copy's.
     */
    private Binder2 localBinder;

    /**
     * Filled by loadHomeFolder; getBinderId in home mode, showEmpty and syncBinder dereference it,
     * so they rely on that fetch having succeeded.
     */
    private UserBinder homeFolder;
    private boolean homeMode = false;
    /**
     * Items given through showItems; null or empty means a sync only refreshes the list.
     */
    private List<Submission> selectedItems;

    /**
     * Created on first use in syncBinder and reused by applyItemEdits, which only runs from inside
     * syncBinder's callback chain.
     */
    private SignatureInteractorImpl binderApi;

    @Override
    public void setRefreshing(boolean refreshing) {
        // attachView reads this flag to choose the load path, so it has to be set before the view
        // is attached.
        this.homeMode = refreshing;
    }

    @Override
    public void init(Board object) {
        this.binderInfo = object;
        binderController = new BinderController();
        subscription = new BizGroupInteractorImpl();
        // Pairs with the unregister in release; bus events then reach onSubscribeEvent.
        EventBus.getDefault().register(this);
    }

    // In home mode the binder lives in the user's home folder
    public String getBinderId() {
        return homeMode ? homeFolder.getBoardId() : binderInfo.getBoardId();
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Only type 213 is handled, by asking the view to refresh; any other type is ignored.
        switch (event.getType()) {
            case 213:
                view.refreshContent();
                break;
        }
    }

    @Override
    public void release() {
        super.release();
        EventBus.getDefault().unregister(this);
        // The null checks let release run more than once, and nulling the controller makes later
        // calls that check it do nothing.
        if (binderController != null) {
            binderController.release();
            binderController = null;
        }
        if (subscription != null) {
            subscription.release();
            subscription = null;
        }
    }

    @Override
    public void attachView(BinderView view) {
        super.attachView(view);
        // The listener is added before loading so that the load's results reach this presenter.
        binderController.addListener(this);
        if (homeMode) {
            // Home mode goes through reload, which shows progress and fetches the home folder
            // before loading its binder; otherwise the board's binder is loaded directly.
            reload();
        } else {
            binderController.loadBinder(binderInfo.getBoardId(), null);
        }
    }

    private void reload() {
        if (view != null) {
            view.showProgress();
        }
        // Outside home mode there is nothing to refetch, so the progress shown above is hidden
        // again at once.
        if (homeMode) {
            loadHomeFolder();
        } else if (view != null) {
            view.hideProgress();
        }
    }

    private void handleError(int errorCode) {
        if (view != null) {
            view.hideProgress();
            // Code 3000 turns on the view's auth-required state; any other code turns it off.
            view.setAuthRequired(errorCode == 3000);
        }
    }

    @Override
    public void showErrors(final List<User> users) {
        // A copy is worked on because extractUnnamed removes entries; the untouched users list is
        // still what saveItemsThenFinish receives.
        final List<User> copy = new ArrayList<>(users);
        final List<User> unnamed = extractUnnamed(copy);
        // Example: remote signees A, B, C and users holding element ids A and C plus one user with
        // no id give unnamed = that user and remaining = [B].
        final List<Submission> remaining = getRemainingItems(copy);
        final ResultCallback<Void> finishCallback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                saveItemsThenFinish(users);
            }

            @Override
            public void onError(int errorCode, String description) {
                handleSaveError();
            }
        };
        // Page elements of the leftover signees are updated first, then the signee changes, then
        // the order is saved; any failure on the way ends in handleSaveError.
        if (remaining.size() > 0) {
            shareWithMembers(remaining, new ResultCallback<List<PageElement>>() {
                @Override
                public void onSuccess(List<PageElement> result) {
                    if (unnamed.size() > 0 || remaining.size() > 0) {
                        // New users and leftover signees go into one signee update, after which
                        // finishCallback saves the order.
                        submitItemChanges(unnamed, remaining, finishCallback);
                    } else {
                        saveItemsThenFinish(users);
                    }
                }

                @Override
                public void onError(int errorCode, String description) {
                    handleSaveError();
                }
            });
        } else if (unnamed.size() > 0) {
            // No leftover signees, so only the new users are added.
            submitItemChanges(unnamed, null, finishCallback);
        } else {
            // Nothing to add or update: go straight to saving and finishing.
            saveItemsThenFinish(users);
        }
    }

    // Moves users without an element id out of the given list
    private static List<User> extractUnnamed(List<User> copy) {
        List<User> unnamed = new ArrayList<>();
        Iterator<User> it = copy.iterator();
        // Removal goes through the iterator so the list can shrink while it is walked; the order
        // of the remaining users is kept. A null or empty element id both count as unnamed.
        while (it.hasNext()) {
            User m = it.next();
            if (TextUtils.isEmpty(m.getElementId())) {
                unnamed.add(m);
                it.remove();
            }
        }
        return unnamed;
    }

    // Signees of the remote binder that none of the given users refers to
    private List<Submission> getRemainingItems(List<User> copy) {
        // Signees are removed from the list getSignees returns; whether that changes the binder
        // itself depends on Binder2.
        List<Submission> remaining = remoteBinder.getSignees();
        if (remaining.size() > 0) {
            Iterator<Submission> it = remaining.iterator();
            while (it.hasNext()) {
                BaseObject elem = it.next();
                for (User m : copy) {
                    // A signee is dropped when any user's element id equals its id; a signee id
                    // must be non-null for this equals call.
                    if (elem.getId().equals(m.getElementId())) {
                        it.remove();
                    }
                }
            }
        }
        return remaining;
    }

    /**
     * Opens the binder under getBinderId and redraws the signee list; with no view attached
     * nothing happens.
     */
    private void finishAndRefresh() {
        if (view != null) {
            view.hideProgress();
            view.openBinder(getBinderId(), remoteBinder);
            refreshView();
        }
    }

    private void saveItemsThenFinish(List<User> users) {
        // Only sign-by-order binders need the user order saved; other binders finish at once.
        if (remoteBinder.isSignByOrder()) {
            List<Submission> remoteList = resolveItems(users);
            // After release the controller is null, so no save and no finish happen.
            if (binderController != null) {
                binderController.saveItems(remoteList, remoteBinder, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        finishAndRefresh();
                    }

                    @Override
                    public void onError(int errorCode, String description) {
                        handleSaveError();
                    }
                });
            }
        } else {
            finishAndRefresh();
        }
    }

    private void handleSaveError() {
        if (view != null) {
            view.hideProgress();
            view.showSaveError();
        }
    }

    @Override
    public void showEmpty() {
        if (view != null) {
            view.showProgress();
        }
        // Deletes the home folder by its id through the team interactor and closes the view on
        // success; homeFolder must already be loaded.
        InteractorFactory.getInstance().createTeamInteractor().deleteBinder( homeFolder.getId(),
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void input) {
                        if (view != null) {
                            view.hideProgress();
                            view.finishView();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String description) {
                        handleError(errorCode);
                    }
                });
    }

    @Override
    public void showFailure() {
        // Deletes remoteBinder through the controller and closes the view on success; after
        // release nothing is done.
        if (binderController != null) {
            if (view != null) {
                view.showProgress();
            }
            binderController.delete(remoteBinder, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideProgress();
                        view.finishView();
                    }
                }

                @Override
                public void onError(int errorCode, String description) {
                    handleError(errorCode);
                }
            });
        }
    }

    @Override
    public void showLoading(final boolean enable) {
        if (binderController != null) {
            // Keeps the binder's name and order number and changes only the notification flag; the
            // view shows the requested state on success and disabled on any error.
            binderController.updateNotifications(remoteBinder, remoteBinder.getName(),
                    remoteBinder.getOrderNumber(), enable, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            if (view != null) {
                                view.setNotificationsEnabled(enable);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String description) {
                            if (view != null) {
                                view.setNotificationsEnabled(false);
                            }
                        }
                    });
        }
    }

    @Override
    public void confirmAction(boolean enable, final ResultCallback<Void> callback) {
        if (binderController != null) {
            // Same update as showLoading but reports to the caller's callback, which is never
            // called once the controller is released.
            binderController.updateNotifications(remoteBinder, remoteBinder.getName(),
                    remoteBinder.getOrderNumber(), enable, callback);
        }
    }

    @Override
    public void showItem(Binder2 binder) {
        this.localBinder = binder;
    }

    @Override
    public void showItems(List<Submission> items) {
        this.selectedItems = items;
    }

    @Override
    public void showDetail(Binder2 binder) {
        remoteBinder = binder;
    }

    private void shareWithMembers(List<Submission> submission, final ResultCallback<List<PageElement>> callback) {
        // Built as a raw list and read back as SignatureElement, so every element of each
        // submission must be a SignatureElement.
        List elements = new ArrayList<>();
        for (Submission s : submission) {
            elements.addAll(s.getElements());
        }
        List<PageElement> pageElements = new ArrayList<>();
        for (SignatureElement e : (List<SignatureElement>) elements) {
            // Each page element carries only the page id and the element id of one signature
            // element.
            PageElement ae = new PageElement();
            ae.setPageId(e.getPageId());
            ae.setElementId(e.getId());
            pageElements.add(ae);
        }
        SignatureInteractorImpl api = new SignatureInteractorImpl();
        // One call covers the elements of all given submissions; a new interactor is made for it
        // instead of reusing binderApi.
        api.updatePageElements(remoteBinder, null, null, pageElements, callback);
    }

    private void submitItemChanges(List<User> uList, List<Submission> sList, final ResultCallback<Void> callback) {
        List<SigneeElements> unnamed = new ArrayList<>();
        if (uList != null) {
            for (User u : uList) {
                SigneeElements ue = new SigneeElements();
                // Group-type board users become signee entries by team id; any other user by user
                // id.
                if (u instanceof BoardUser && ((BoardUser) u).isGroupType()) {
                    ue.setTeamId(u.getTeamId());
                } else {
                    ue.setUserId(u.getUserId());
                }
                unnamed.add(ue);
            }
        }

        List<SigneeElements> updated = new ArrayList<>();
        if (sList != null) {
            for (Submission s : sList) {
                SigneeElements ue = new SigneeElements();
                // Existing submissions are referenced by signee id alone.
                ue.setSigneeId(s.getId());
                updated.add(ue);
            }
        }
        SignatureInteractorImpl api = new SignatureInteractorImpl();
        // New entries go in the second argument and existing ones in the fourth; applyItemEdits
        // uses the third slot instead.
        api.updateSigneeElements(remoteBinder, unnamed, null, updated, callback);
    }

    private void syncBinder() {
        if (binderApi == null) {
            binderApi = new SignatureInteractorImpl();
        }
        // Copies localBinder from its own board into the home folder's board; then the copy's
        // signature status is reset, and then the list is refreshed or the selected edits applied.
        // Any error goes to handleError.
        binderApi.copySignatureFile(localBinder.getBoardId(), homeFolder.getBoardId(), localBinder.getId(), true, new ResultCallback<Binder2>() {
            @Override
            public void onSuccess(Binder2 result) {
                // The copy becomes remoteBinder, so every later save acts on it.
                remoteBinder = result;
                binderApi.resetSignatureStatus(remoteBinder, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void input) {
                        if (selectedItems == null || selectedItems.size() <= 0) {
                            refreshView();
                        } else {
                            applyItemEdits();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String description) {
                        handleError(errorCode);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String description) {
                handleError(errorCode);
            }
        });
    }

    private void refreshView() {
        Binder2 binder = remoteBinder;
        if (binder != null) {
            List<Submission> items = binder.getSignees();
            List<User> users = new ArrayList<>();
            for (Submission item : items) {
                User c = item.getActor();
                if (c != null) {
                    // Each actor is stamped with its submission id, which is how showErrors later
                    // tells existing signees from new users.
                    c.setElementId(item.getId());
                }
                // A submission without an actor still adds a null entry, keeping the list aligned
                // with the signees.
                users.add(c);
            }
            if (view != null) {
                view.showItems(users);
                // Editing is offered only when the binder is signed in order.
                view.setCanEdit(binder.isSignByOrder());
                view.hideProgress();
            }
        }
    }

    /**
     * Users with an element id become new submissions with the owner and element id; users without
     * one are matched by user id to an existing signee. Example: signees s1 (actor u1), s2 (actor
     * u2) and users [x with element e5, u2 with no id] give [new(owner, e5), s2], and u2's element
     * id becomes s2's id. Unmatched users are left out.
     */
    private List<Submission> resolveItems(List<User> uList) {
        List<Submission> result = new ArrayList<>();
        List<Submission> items = remoteBinder.getSignees();
        Map<String, Submission> cache = new HashMap<>();
        for (Submission item : items) {
            if (item.getActor() != null) {
                // If two signees share an actor's user id, the later one replaces the earlier in
                // the map.
                cache.put(item.getActor().getUserId(), item);
            }
        }
        String owner = getBinderId();
        for (User user : uList) {
            String elementId = user.getElementId();
            if (!TextUtils.isEmpty(elementId)) {
                Submission item = new Submission();
                item.setOwnerId(owner);
                item.setElementId(elementId);
                result.add(item);
            } else {
                Submission matched = cache.get(user.getUserId());
                // The contains check and the removal from the map keep one signee from being added
                // twice when users share a user id.
                if (matched != null && !result.contains(matched)) {
                    user.setElementId(matched.getId());
                    result.add(matched);
                    cache.remove(user.getUserId());
                }
            }
        }

        return result;
    }

    // Applies the selected signees to the copied binder, matching signees by position
    private void applyItemEdits() {
        List<Submission> remoteItems = remoteBinder.getSignees();
        List<Submission> current = localBinder.getSignees();
        List<SigneeElements> result = new ArrayList<>();
        // For each index i, the local signee's sequence is compared with each selected item's; a
        // match builds an entry from the copy's signee at the same index, so the copy must hold at
        // least as many signees, in the same order. Example: local [seq 1, seq 2] and selected
        // [seq 2, actor u7] match at i = 1 and give remote[1]'s id with user u7.
        for (int i = 0; i < current.size(); i++) {
            for (Submission item : selectedItems) {
                Submission local = current.get(i);
                Submission remote = remoteItems.get(i);
                if (local.getSequence() == item.getSequence()) {
                    SigneeElements ue = new SigneeElements();
                    ue.setSigneeId(remote.getId());
                    // Selected items without an actor produce no entry.
                    if (item.getActor() != null) {
                        String userId = item.getActor().getUserId();
                        if (!TextUtils.isEmpty(userId)) {
                            ue.setUserId(userId);
                        }
                        String teamId = item.getActor().getTeamId();
                        if (!TextUtils.isEmpty(teamId)) {
                            ue.setTeamId(teamId);
                        }
                        // Order number and element ids come from the copy's signee, so the edit
                        // keeps the copy's order and elements.
                        ue.setOrderNumber(remote.getOrderNumber());
                        List<String> elements = new ArrayList<>();
                        for (BinderElement e : remote.getElements()) {
                            elements.add(e.getId());
                        }
                        ue.setElements(elements);
                        result.add(ue);
                    }
                }
            }
        }
        // A failure still refreshes the list before the save error is shown.
        binderApi.updateSigneeElements(remoteBinder, null, result, null, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void input) {
                refreshView();
            }

            @Override
            public void onError(int errorCode, String description) {
                refreshView();
                handleSaveError();
            }
        });
    }

    private void loadHomeFolder() {
        InteractorFactory.getInstance().createTeamInteractor().fetchHomeFolder(new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                homeFolder = userBinder;
                // Loads the home folder's binder; its results arrive through the listener methods
                // below.
                binderController.loadBinder(homeFolder.getBoardId(), null);
            }

            @Override
            public void onError(int errorCode, String description) {
                handleError(errorCode);
            }
        });
    }

    @Override
    public void onFailed(int errorCode, String description) {
        // Only logs; the view is not changed.
        Log.d(TAG, "onBinderLoadError");
    }

    @Override
    public void onUpToDateChanged(boolean enable) {
        if (homeMode) {
            // In home mode this starts the copy into the home folder; otherwise it reloads.
            syncBinder();
        } else {
            reload();
        }
    }

    @Override
    public void onRsvpUpdated() {
        Log.d(TAG, "onBinderRoutingStatusUpdated");
    }

    @Override
    public void onRoutingUpdated() {
        Log.d(TAG, "onBinderUpToDate");
    }

    @Override
    public void onMembersAdded(List<BoardUser> users) {
        // Membership changes, as well as onMembersUpdated and dismiss, all go through reload.
        reload();
    }

    @Override
    public void onMembersRemoved(List<BoardUser> users) {
        reload();
    }

    @Override
    public void onDeleted() {
        Log.d(TAG, "onBinderDeleted");
    }

    @Override
    public void onCleared() {
        Log.d(TAG, "onBinderUpdated");
    }

    @Override
    public void onUpToDate() {
        Log.d(TAG, "onBinderThumbnailUpdated");
    }

    @Override
    public void onSessionsUpdated() {
        Log.d(TAG, "onBinderSessionsUpdated");
    }

    @Override
    public void onUpdateFailed(int errorCode, String description) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    @Override
    public void onErrorReceived(int errorCode, String description) {
        Log.d(TAG, "onBinderUpToDateFailed");
    }

    @Override
    public void dismiss() {
        reload();
    }

    @Override
    public void onThumbnailUpdated() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }

    @Override
    public void onMemberChanged(BinderRepository.BinderMember members) {
        Log.d(TAG, "onUserEnterBinder");
    }

    @Override
    public void onTyping(BoardUser member, long lastSamp) {
        Log.d(TAG, "onBinderMemberTyping");
    }

    @Override
    public void onMembersUpdated(List<BoardUser> members) {
        reload();
    }

    @Override
    public void onStatusChanged(int status) {
        Log.d(TAG, "onBaseObjectContentEdited");
    }
}
