package com.belrazo.mepsdk.dashboard;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.List;

import app.actionitems.ChatPagingState;
import app.actionitems.SearchResultItem;
import app.actionitems.ShortcutItem;
import app.actionitems.WebAppLink;
import app.model2.BoardUser;
import app.model2.Feed;
import app.model2.TemplateEntity;
import app.model2.UserBinder;
import app.mvp.BaseView;
import app.actionitems.ChatActionListener;
import app.clientgroup.QuickLinksCallback;

/**
 * The dashboard screen as its presenter drives it: each section (pinned, recent, shared, drafts,
 * favourites, flows, quick links, feeds, service requests, live-chat channels, ongoing meets, the
 * action summary) gets its data through one of these.
 */
public interface DashboardView extends BaseView, QuickLinksCallback, ChatActionListener {
    void addBinders(Collection<UserBinder> items);

    /** Quick links loaded for the dashboard (QuickLinksUtil) show in its quick-link section. */
    @Override
    default void onQuickLinksLoaded(List<WebAppLink> links) {
        showQuickLinks(links);
    }

    /** A call handed to another meet service opens the chat it belongs to (MeetActionUtils). */
    @Override
    default void navigateToVendorCall(UserBinder binder, BoardUser peerUser) {
        openChatActivityFor(binder, peerUser);
    }

    /** A call that could not start. */
    @Override
    default void showMessage() {
        showErrorMessage();
    }

    void appendBinders(List<TemplateEntity> templateEntities);

    void exitDashboard();

    void navigateToAudioCall(BoardUser user);

    void onRefreshDone();

    void openChatActivityFor(UserBinder userBinder, BoardUser boardUser);

    void removeBinders(Collection<UserBinder> binders);

    void replaceBinders(Collection<UserBinder> binders);

    void setBinders(List<Feed> data);

    void setLoading(boolean loading);

    void setOngoingMeetData(List<UserBinder> favorites);

    void setUnreadCount(int unreadCount);

    void showBinderSection(List<TemplateEntity> entities);

    void showContacts(List<Feed> feeds);

    void showDrafts(List<UserBinder> drafts);

    void showEmpty();

    void showErrorMessage();

    void showEvents(List<ShortcutItem> generalFeeds);

    void showFavorites(List<UserBinder> favorites);

    void showFiles(List<WebAppLink> webAppLinks);

    void showFiltered(List<UserBinder> myFlows, boolean hasUnreadFlows, int unreadCount);

    void showMembers(List<TemplateEntity> templateEntities);

    void showMessage(String message);

    void showNotes(List<WebAppLink> notes);

    void showPages(List<DashboardPresenter.MobileMenuItem> items);

    void showPinned(List<UserBinder> pinned);

    void showQuickLinks(List<WebAppLink> links);

    void showRecent(List<UserBinder> recent);

    void showSearchResults(List<TemplateEntity> templateEntities);

    void showSessions(List<ShortcutItem> recentSessions);

    void showShared(List<UserBinder> shared);

    void showStatus(ChatPagingState state);

    void showTasks(List<ShortcutItem> tasks);

    void showThumbnail(Bitmap avatar, boolean canEdit);

    /** The service requests card's requests: all the user's open ones (SRLayout.setSRBinders). */
    void showTrash(List<UserBinder> trash);

    void updateBinders(Collection<UserBinder> binders);

    void updateCounts(int attempts, int successCount, int failures);

    void updateItems(List<SearchResultItem> items, int noOfUnclearItems, int unreadCount);

    void updateRange(List<UserBinder> binders, int noOfUnclearItems, int unreadCount);
}
