/*
 * Declares the calls a presenter of a BinderListView offers: loading, paging and searching
 * contacts, clients and teams, filters for deactivated, external or listed user ids, and presence
 * fetching, with no extra data type.
 */
package contacts;

import app.mvp.Presenter;

import java.util.List;

import app.model2.User;

public interface TeamListView extends Presenter<BinderListView, Void> {

    void loadMoreClients(boolean skipGroupFetch);
    void setIncludeDeactivated(boolean include);
    void loadMoreSearchResults(String keyword, boolean localOnly);
    void loadMoreContacts(final boolean refreshing);
    void loadContacts(final ContactType type, boolean isExternal, boolean includeTeams);
    void setSearchActive(boolean searching);
    void setUserIdFilter(final List<String> userIds);
    <T extends User> void fetchPresence(List<T> contacts);
    void search(String keyword, boolean isExternal, boolean localOnly, ContactType type, boolean availableClients);
    void fetchTeams();
    void loadClients(boolean isExternal, boolean skipTeams, boolean availableClients);
    void setIncludeExternal(boolean include);
}
