/*
 * Collects the user's timeline chats from the sync manager and, when showAcd is set, the boards of
 * the live-chat channels, then filters them by the current search word and pushes them to the
 * attached view. Full redraws come from showItems, which rebuilds the whole list and runs after
 * channels arrive, on attach, on search, after a page loads and on a bulk load. Incremental sync
 * events bypass the rebuild and forward only the changed chats. The instance must be initialized
 * to register as listener and fetch channels, and cleaned up to unregister.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import app.interactor.ChannelService;
import app.interactor.ResultCallback;
import app.model2.TemplateEntity;
import app.model2.UserBinder;
import app.workspace.ConversationManager;
import app.workspace.ObjectListener;
import invite.InviteSelectionView;
import invite.InviteView;

/**
 * The presenter of SelectChannelFragment: the user's chats from the timeline and, when asked, the
 * boards of the live-chat (ACD) channels, searched by name and paged with the timeline's next page.
 * On the view, showAddedUsers sets the whole list, showRemovedUsers adds to it, showSelectedUsers
 * redraws changed ones, showPendingUsers takes them out, and setEditable says whether more can load.
 */
class SelectionListener implements InviteView, ObjectListener<UserBinder> {

    /**
     * Iterated in showItems as the chat source and asked through hasMore whether a further page
     * exists.
     */
    private final ConversationManager syncManager;
    private final ChannelService channelService;
    private final boolean showAcd;
    /**
     * Stays empty unless showAcd is set; rebuilt as a whole on each channel fetch and always
     * appended after the timeline chats.
     */
    private final List<UserBinder> channelBoards = new ArrayList<>();
    /**
     * Null before attachView and after detachView or cleanup; every method that reaches the view
     * checks it first.
     */
    private InviteSelectionView view;
    private String query;

    SelectionListener(ConversationManager syncManager, ChannelService channelService, boolean showAcd) {
        this.syncManager = syncManager;
        this.channelService = channelService;
        this.showAcd = showAcd;
    }

    @Override
    public void initialize(Void data) {
        syncManager.addListener(this);
        if (showAcd) {
            channelService.retrieveChannels(new ResultCallback<List<TemplateEntity>>() {
                @Override
                public void onCompleted(List<TemplateEntity> channels) {
                    // Clearing first keeps a repeated callback from listing the same boards twice;
                    // a null list leaves it empty, and channels without a board are skipped.
                    channelBoards.clear();
                    if (channels != null) {
                        for (TemplateEntity channel : channels) {
                            if (channel.getBoard() != null) {
                                channelBoards.add(channel.getBoard());
                            }
                        }
                    }
                    // Without a view yet, showItems does nothing and attachView shows the boards
                    // later.
                    showItems();
                }
            });
        }
    }

    @Override
    public void attachView(InviteSelectionView view) {
        this.view = view;
        // Redraws at once from the data already held, so a re-attached view is filled without a
        // new fetch.
        showItems();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        syncManager.removeListener(this);
        channelService.cleanup();
        view = null;
    }

    @Override
    public void search(String query) {
        // Null or empty shows everything; "Sales" matches a chat named "West sales team".
        this.query = query;
        showItems();
    }

    /** The list reached its end: the timeline's next page is loaded. */
    @Override
    public void setLoading(boolean inProgress) {
        // Each call asks for one more page whatever inProgress holds; success redraws everything,
        // and a failure reaches the view only while one is attached.
        syncManager.loadMore(new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                showItems();
            }

            @Override
            public void onError(int errorCode, String message) {
                showError(message);
            }
        });
    }

    @Override
    public void showError(String errMsg) {
        if (view != null) {
            view.showError(errMsg);
        }
    }

    @Override
    public void onItemsLoaded(Collection<UserBinder> binders) {
        showItems();
    }

    @Override
    public void onItemsCreated(Collection<UserBinder> binders) {
        if (view != null) {
            // New chats are filtered by the current word before being appended, so one that does
            // not match stays hidden.
            view.showRemovedUsers(matching(binders));
        }
    }

    @Override
    public void onItemsUpdated(Collection<UserBinder> binders) {
        if (view != null) {
            view.showSelectedUsers(matching(binders));
        }
    }

    @Override
    public void onItemsDeleted(Collection<UserBinder> binders) {
        if (view != null) {
            // Deleted chats go unfiltered, since the view only drops those it holds.
            view.showPendingUsers(binders);
        }
    }

    private void showItems() {
        if (view == null) {
            return;
        }
        List<UserBinder> all = new ArrayList<>();
        for (UserBinder binder : syncManager) {
            all.add(binder);
        }
        all.addAll(channelBoards);
        view.showAddedUsers(matching(all));
        // Lets the list keep asking for pages only while the sync manager reports more.
        view.setEditable(syncManager.hasMore());
    }

    private List<UserBinder> matching(Collection<UserBinder> binders) {
        List<UserBinder> result = new ArrayList<>();
        // Both sides are lowercased in the default locale; a chat with no name is dropped only
        // while a word is set.
        String word = TextUtils.isEmpty(query) ? null : query.toLowerCase(Locale.getDefault());
        for (UserBinder binder : binders) {
            String name = binder.getDisplayName();
            if (word == null || (name != null && name.toLowerCase(Locale.getDefault()).contains(word))) {
                result.add(binder);
            }
        }
        return result;
    }
}
