package contacts;

import app.mvp.Presenter;

import java.util.List;

import app.model2.User;

/**
 * Despite its name, this extends Presenter. Its view type is BinderListView, and it takes no model
 * (Void).
 */
public interface TeamListView extends Presenter<BinderListView, Void> {

    void setActionsEnabled(boolean enabled);
    void showLoading(boolean isLoading);
    void showMessage(String message, boolean refresh);
    void setRefreshing(final boolean refreshing);
    void showTeamDetails(final ContactType team, boolean isTeamTypeEditable, boolean isNotifiable);
    void setEmptyState(boolean emptyState);
    void showTags(final List<String> tags);
    <T extends User> void showBinders(List<T> teams);
    void showTeamHeader(String tmpName, boolean isEditable, boolean isShared, ContactType team, boolean offlineAccessEnable);
    void showError();
    void setToolbarState(boolean canEdit, boolean isAdmin, boolean showGroupOption);
    void setProgressVisible(boolean visible);

    // The names the contacts screen calls, each reaching the method above that does the job.

    default void loadContacts(ContactType type, boolean isExternal, boolean includeTeams) {
        showTeamDetails(type, isExternal, includeTeams);
    }

    default void search(String keyword, boolean isExternal, boolean localOnly, ContactType type, boolean availableClients) {
        showTeamHeader(keyword, isExternal, localOnly, type, availableClients);
    }

    default void loadClients(boolean isExternal, boolean skipTeams, boolean availableClients) {
        setToolbarState(isExternal, skipTeams, availableClients);
    }

    default void setSearchActive(boolean searching) {
        setEmptyState(searching);
    }

    default void loadMoreSearchResults(String keyword, boolean localOnly) {
        showMessage(keyword, localOnly);
    }

    default void loadMoreContacts(boolean refreshing) {
        setRefreshing(refreshing);
    }

    default void loadMoreClients(boolean skipGroupFetch) {
        setActionsEnabled(skipGroupFetch);
    }

    default void fetchTeams() {
        showError();
    }

    default <T extends User> void fetchPresence(List<T> contacts) {
        showBinders(contacts);
    }
}
