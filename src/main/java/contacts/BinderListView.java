/*
 * Declares the calls a binder and contact list screen receives: loading state, error codes, user
 * lists (plain, flagged as recent, paged or single), a split into own and shared teams, and
 * presence updates.
 */
package contacts;

import app.mvp.BaseView;

import java.util.Collection;
import java.util.List;

import app.interactor.PresenceInteractor;
import app.model2.User;
import app.model2.UserTeam;

public interface BinderListView extends BaseView {
    void setLoading(boolean loading);
    void showErrorCode(final int errCode, final String errMessage);
    void setListItems(List<? extends User> items);
    void showBindersWithFlag(List<? extends User> items, boolean isRecentList);
    void showTeamSplit(List<UserTeam> teams, List<UserTeam> sharedTeams);
    void showPresence(Collection<PresenceInteractor.PresenceData> presenceData);
    void showBinderList(final List<? extends User> items);
    void showBinder(User binder);
    void showBinderPage(List<? extends User> binders);
}
