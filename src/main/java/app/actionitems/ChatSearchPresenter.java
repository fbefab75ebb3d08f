/*
 * Keeps a cache of the user's regular chats, filtered to archived or active mode, and searches it
 * together with a paged remote search. attachView loads the cache. The transaction listener
 * callbacks keep the cache current and tell the view to add, remove or re-sort. showMessage
 * matches the query against cached titles, then fetches remote pages of 20 until enough new
 * results build up. It reports cached and remote matches together through showItemChanges.
 * initialize must precede attachView, and showProgress should too, so the first load uses the
 * right mode.
 */
package app.actionitems;

import core.AppContext;
import app.model2.UserBinder;
import app.util2.BinderUtil;
import app.workspace.MepCoreManager;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.interactor.BinderTransactionService;
import app.interactor.ListItems;
import app.interactor.ResultCallback;
import app.interactor.SearchRequestManager;
import app.interactor.UserBinderInteractorImpl;

public class ChatSearchPresenter implements ActionItemsView, BinderTransactionService.TransactionListener {
    private static final String TAG = "u0";
    private ActionItemsListView view;
    private BinderTransactionService subscription;
    private ListItems.SearchCriteria criteria;
    /**
     * Local cache of regular chats in the current mode; every query is matched against it.
     */
    private List<UserBinder> chats = new ArrayList<>();
    /**
     * Id of the newest fresh search; the next fresh search cancels the request by this id.
     */
    private String lastRequestId = "";
    /**
     * Server offset of the next page; each response's count advances it, and a fresh search resets
     * it.
     */
    private int offset = 0;
    /**
     * Set while showMessage chains another page itself, so that call neither clears the results
     * nor resets paging.
     */
    private Boolean loadingMore = false;
    private SearchRequestManager requestQueue = new SearchRequestManager();
    /**
     * Remote results accumulated over the pages of the current search.
     */
    private List<UserBinder> pendingResults = new ArrayList<>();
    private boolean archivedOnly = false;

    /**
     * Maps remote items to cached chats by board id. Items whose board is not cached are dropped,
     * and each match gets the current user id as its object id. Example: items for boards A and C,
     * with only A cached, yield one chat.
     */
    private List<UserBinder> toChatItems(List<ListItems.ListItem> items) {
        List<UserBinder> chatItems = new ArrayList<>();
        if (items == null || items.isEmpty()) return chatItems;

        List<UserBinder> copy = new ArrayList<>(chats);
        for (ListItems.ListItem item : items) {
            for (UserBinder chat : copy) {
                if (item.getBoardId().equals(chat.getBoardId())) {
                    new UserBinder().setId(item.getId());
                    chat.setObjectId(AppContext.getInstance().getCurrentUserId());
                    chatItems.add(chat);
                    break;
                }
            }
        }

        return chatItems;
    }

    /**
     * Case-insensitive substring match on the meet title over a copy of the cache; e.g. the query
     * "ops" keeps a chat titled "DevOps Team".
     */
    private List<UserBinder> filterByQuery(String query) {
        List<UserBinder> copy = new ArrayList<>(chats);
        Iterator<UserBinder> each = copy.iterator();
        while (each.hasNext()) {
            String title = BinderUtil.getMeetTitle(each.next());
            if (!title.toLowerCase().contains(query.toLowerCase())) each.remove();
        }
        return copy;
    }

    /**
     * A null or empty load leaves the cache and the view untouched. Otherwise the cache is
     * replaced by the regular chats in the current mode.
     */
    private void updateItems(List<UserBinder> chats) {
        if (chats == null || chats.isEmpty()) {
            return;
        }

        this.chats.clear();
        for (UserBinder chat : chats) {
            if (chat.isRegularBoard() && matchesMode(chat)) {
                this.chats.add(chat);
            }
        }
        if (view != null) {
            view.showCompletedItems(this.chats);
        }
    }

    /**
     * Archived mode keeps only archived chats; normal mode keeps only non-archived ones.
     */
    private boolean matchesMode(UserBinder chat) {
        if (this.archivedOnly) {
            return chat.isArchive();
        }
        return !chat.isArchive();
    }

    @Override
    public void initialize(Void arg) {
        subscription = new UserBinderInteractorImpl();
        subscription.addListener(this);
    }

    /**
     * New chats in the current mode join the cache and go to the view; the cache is not checked
     * for duplicates here.
     */
    @Override
    public void onTransactionsLoaded(List<UserBinder> transactions) {
        List<UserBinder> filterChats = new ArrayList<>();
        for (UserBinder transaction : transactions) {
            if (transaction.isRegularBoard() && matchesMode(transaction)) {
                filterChats.add(transaction);
                chats.add(transaction);
            }
        }

        if (view != null) {
            view.showAllItems(filterChats);
        }
    }

    /**
     * Regular chats are dropped from the cache; the view gets the full list, non-regular ones
     * included.
     */
    @Override
    public void onTransactionsChanged(List<UserBinder> transactions) {
        for (UserBinder transaction : transactions) {
            if (transaction.isRegularBoard()) {
                chats.remove(transaction);
            }
        }
        if (view != null) {
            view.showPendingItems(transactions);
        }
    }

    /**
     * Reconciles changed chats with the mode. A regular chat that is not cached but now matches is
     * added. A cached one that no longer matches (e.g. just archived, in normal mode) is removed.
     * Additions go to showAllItems, otherwise the view re-sorts; removals then go to
     * showPendingItems.
     */
    @Override
    public void onTransactionsRemoved(List<UserBinder> transactions) {
        List<UserBinder> removedItems = new ArrayList<>();
        List<UserBinder> addedItems = new ArrayList<>();
        for (UserBinder transaction : transactions) {
            if (transaction.isRegularBoard()) {
                if (!this.chats.contains(transaction)) {
                    if (matchesMode(transaction)) {
                        chats.add(transaction);
                        addedItems.add(transaction);
                    }
                } else if (!matchesMode(transaction)) {
                    chats.remove(transaction);
                    removedItems.add(transaction);
                }
            }
        }

        if (view != null) {
            if (!addedItems.isEmpty()) {
                view.showAllItems(addedItems);
            } else {
                view.showOverdueItems(transactions);
            }
            if (!removedItems.isEmpty()) {
                view.showPendingItems(removedItems);
            }
        }
    }

    @Override
    public void showMessage(String query, Boolean loadmore) {
        if (requestQueue == null) {
            return;
        }

        // A fresh search, with neither flag set, starts a new accumulation.
        if (!loadingMore && !loadmore) {
            pendingResults.clear();
        }

        // Local matches, computed before the request so the callback can exclude them from the
        // remote results.
        final List<UserBinder> cached = filterByQuery(query);

        // A fresh search restarts at offset 0, cancels the previous request and tags the new one
        // with a random id.
        if (!loadmore && !loadingMore) {
            offset = 0;
            requestQueue.cancel(lastRequestId);
            lastRequestId = UUID.randomUUID().toString();
            criteria = new ListItems.SearchCriteria(lastRequestId)
                    .withType("member");
        }

        loadingMore = false;
        // A load-more with no earlier fresh search still needs criteria, built with the current
        // id.
        if (criteria == null) {
            criteria = new ListItems.SearchCriteria(lastRequestId)
                    .withType("member");
        }
        criteria.withQuery(query)
                .withOffset(offset)
                .withLimit(20);

        if (archivedOnly) {
            criteria.withCategory("archived_boards");
        }

        //请求在线 binder 数据
        requestQueue.search(criteria, new ResultCallback<ListItems.SearchResponse>() {
            @Override
            public void onSuccess(ListItems.SearchResponse response) {
                // Drops each item whose local board is not regular or is already among the cached
                // matches, so remote results add only chats not already shown from the cache.
                // Items with no local binder stay here; toChatItems drops those that are not
                // cached.
                if (response != null) {
                    offset += response.getCount();
                    List<ListItems.ListItem> items = response.getItems();
                    Iterator<ListItems.ListItem> each = response.getItems().iterator();
                    while (each.hasNext()) {
                        ListItems.ListItem item = each.next();
                        final UserBinder binder = MepCoreManager.getInstance().getConversationManager().getBinderById(item.getBoardId());
                        if (binder != null) {
                            if (!binder.isRegularBoard()) {
                                each.remove();
                            } else if (cached != null) {
                                for (UserBinder chat : cached) {
                                    String boardId = item.getBoardId();
                                    if (boardId.equals(chat.getBoardId())) {
                                        each.remove();
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    pendingResults.addAll(toChatItems(items));
                    // Results show once at least 20 have built up and this page was non-empty, or
                    // when the server reports no more (count zero or less). Otherwise the next
                    // page is fetched with loadingMore set, so the results keep building. Example:
                    // pages giving 8, then 15 new chats show 23 after the second page.
                    if ((!pendingResults.isEmpty() && pendingResults.size() >= 20 && !items.isEmpty()) || response.getCount() <= 0) {
                        if (view != null) {
                            view.showItemChanges(cached, pendingResults);
                        }
                    } else {
                        loadingMore = true;
                        //请求更多结果
                        showMessage(query, loadmore);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showEmptyState();
                }
            }
        });
    }

    /**
     * Rebuilds results without a request. It recomputes the local matches and removes, from a copy
     * of the accumulated remote results, any chat now found locally, so no chat shows twice.
     */
    @Override
    public void showTitle(String query) {
        final List<UserBinder> cached = filterByQuery(query);
        List<UserBinder> chats = new ArrayList<>(pendingResults);
        Iterator<UserBinder> each = chats.iterator();
        while (each.hasNext()) {
            UserBinder chat = each.next();
            for (UserBinder cachedChat : cached) {
                String boardId = chat.getBoardId();
                if (boardId.equals(cachedChat.getBoardId())) {
                    each.remove();
                    break;
                }
            }
        }
        if (view != null) {
            view.showItemChanges(cached, chats);
        }
    }

    /**
     * Only records the mode; it takes effect at the next load or cache update.
     */
    @Override
    public void showProgress(boolean isArchivedBoards) {
        this.archivedOnly = isArchivedBoards;
    }

    /**
     * Loads every transaction into the cache through updateItems, which reports the result through
     * showCompletedItems.
     */
    @Override
    public void attachView(ActionItemsListView view) {
        this.view = view;
        subscription.listAllTransactions(true, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> transactions) {
                ArrayList<UserBinder> chats = new ArrayList<UserBinder>(transactions);
                updateItems(chats);
            }

            @Override
            public void onError(int errCode, String errMessage) {
                Log.e(TAG, "subscribe errorCode={}, message={}", errCode, errMessage);
            }
        });
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Closes the subscription; initialize must run again before attachView can load.
     */
    @Override
    public void cleanup() {
        if (subscription != null) {
            subscription.close();
            subscription = null;
        }
    }
}
