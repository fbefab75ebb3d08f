package app.clientgroup;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.List;

import app.actionitems.WebAppLink;
import app.interactor.PresenceInteractor;
import app.model2.ChatConfig;
import app.model2.Feed;
import app.model2.UserBinder;
import app.mvp.BaseView;

/**
 * The my-profile screen as MyProfilePresenter feeds it (ProfileFragment, MyClientProfileFragment).
 * The presenter calls the first name of each pair; a screen overrides that name or the second,
 * which the first reaches.
 */
public interface MyProfileView extends BaseView {

    default void showUserInfo(ChatConfig info) {
        onProfileLoaded(info);
    }

    default void onProfileLoaded(ChatConfig info) {
    }

    default void onPresenceUpdated(PresenceInteractor.PresenceData presence, ChatConfig user) {
        onPresenceChanged(presence, user);
    }

    default void onPresenceChanged(PresenceInteractor.PresenceData presence, ChatConfig user) {
        onStatusProfileChanged(presence, user);
    }

    default void onStatusProfileChanged(PresenceInteractor.PresenceData presence, ChatConfig user) {
    }

    default void showPresenceInfo3(PresenceInteractor.PresenceData presence) {
        onStatusChanged(presence);
    }

    default void onStatusChanged(PresenceInteractor.PresenceData presence) {
    }

    /** After a switch of account: the SSO login flag is cleared. */
    default void onSsoLogin() {
        onSsoLogout();
    }

    default void onSsoLogout() {
    }

    /** After logout: the main window is shown again. */
    default void onTutorialShown() {
        onReloadRequested();
    }

    default void onReloadRequested() {
    }

    /** The QR code of the user's meeting link, or none. */
    default void setCoverImage(Bitmap bitmap, boolean show) {
        onAvatarLoaded(bitmap, show);
    }

    default void onAvatarLoaded(Bitmap bitmap, boolean show) {
    }

    default void showPendingInvitesCount(int count) {
        onCountChanged(count);
    }

    default void onCountChanged(int count) {
    }

    default void showUpdatesCount(int count) {
        onBadgeUpdated(count);
    }

    default void onBadgeUpdated(int count) {
    }

    default void showQuickLinks(List<WebAppLink> quickLinks) {
        onTemplatesLoaded(quickLinks);
    }

    default void onTemplatesLoaded(List<WebAppLink> quickLinks) {
    }

    default void updateQuickLinks(List<WebAppLink> quickLinks) {
        onTemplatesLoadedAsList(quickLinks);
    }

    default void onTemplatesLoadedAsList(List<WebAppLink> quickLinks) {
    }

    default void addQuickLinks(List<WebAppLink> quickLinks) {
        onGroupsLoaded(quickLinks);
    }

    default void onGroupsLoaded(List<WebAppLink> quickLinks) {
    }

    default void setQuickLinks(List<Feed> removedFeeds) {
        onItemsLoaded(removedFeeds);
    }

    default void onItemsLoaded(List<Feed> removedFeeds) {
    }

    default void appendQuickLinks(Collection<UserBinder> removedBinders) {
        onUsersLoaded(removedBinders);
    }

    default void onUsersLoaded(Collection<UserBinder> removedBinders) {
    }
}
