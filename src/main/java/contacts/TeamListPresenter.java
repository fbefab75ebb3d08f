/*
 * Loads a team's members, sorts them and hands them to a SigneesView, then keeps their presence
 * status current. attachTeam must run first: it stores the team and creates the
 * BizGroupInteractorImpl, and without it fetchTeams does nothing. attachView fetches the members
 * and registers for presence updates. detachView unregisters and drops the view, and release
 * destroys the interactor. Presence updates change the stored member objects in place and then ask
 * the view to redraw.
 */
package contacts;

import app.mvp.Presenter;

import app.interactor.BinderInteractor;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserTeam;
import app.util2.DisplayNameUtils;
import app.workspace.MepCoreManager;
import app.workspace.PresenceManager;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamListPresenter implements Presenter, PresenceManager.PresenceListener {

    private static final String TAG = "A";
    private SigneesView view;
    /**
     * Last fetched and sorted members. Stays null until the first fetch succeeds, and while null,
     * presence updates return early.
     */
    private List<GroupMember> teams;
    private UserTeam team;
    private BinderInteractor teamService;
    private Comparator<GroupMember> teamComparator = (lhs, rhs) -> compareTeams(lhs, rhs);

    private void fetchTeams() {
        Log.d(TAG, "fetchTeamList teams = {}");
        if (teamService != null) {
            if (view != null) {
                view.showProgress();
            }
            teamService.fetchTeamMembers2(team, new ResultCallback<List<GroupMember>>() {
                @Override
                public void onSuccess(List<GroupMember> result) {
                    // Sorts the returned list in place, so the view and the teams field share the
                    // same ordered list.
                    Collections.sort(result, teamComparator);
                    if (view != null) {
                        view.showTeams(result);
                        view.hideProgress();
                    }
                    teams = result;
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "errorCode = {} message ={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * External members come first, then admins, then by contact name ignoring case. Example: an
     * external non-admin sorts before an internal admin, and two internal admins named "bo" and
     * "Al" end up as Al, bo.
     */
    private static int compareTeams(GroupMember lhs, GroupMember rhs) {
        if (lhs.isExternal() && !rhs.isExternal()) {
            return -1;
        }
        if (!lhs.isExternal() && rhs.isExternal()) {
            return 1;
        }
        if (lhs.isAdmin() && !rhs.isAdmin()) {
            return -1;
        }
        if (!lhs.isAdmin() && rhs.isAdmin()) {
            return 1;
        }
        String leftName = DisplayNameUtils.getContactName(lhs);
        String rightName = DisplayNameUtils.getContactName(rhs);
        return leftName.compareToIgnoreCase(rightName);
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presenceDatas) {
        List<? extends User> mShowMembers;
        for (PresenceInteractor.PresenceData presenceData : presenceDatas) {
            // If the members have not arrived yet, the update is dropped and the view is not
            // refreshed. With an empty collection the loop never runs and the view is still
            // refreshed.
            if ((mShowMembers = teams) == null) {
                Log.d(TAG, "mShowMembers  is null");
                return;
            }
            for (User member : mShowMembers) {
                if (presenceData.userId.equals(member.getUserId())) {
                    member.setPresenceStatus(presenceData.status);
                    // Stops at the first member whose user id matches.
                    break;
                }
            }
        }
        if (view != null) {
            view.refreshMembers(null);
        }
    }

    @Override
    public void release() {
        if (teamService != null) {
            teamService.destroy();
            teamService = null;
        }
    }

    public void attachTeam(UserTeam team) {
        this.team = team;
        teamService = new BizGroupInteractorImpl();
    }

    @Override
    public void detachView() {
        view = null;

        //unregister presence listener
        MepCoreManager.getInstance().getPresenceManager().removePresenceListener(this);
    }

    /**
     * Null or empty lists return without a request. On success the view is refreshed with the same
     * users; on error the failure is only logged.
     */
    public <T extends User> void queryPresence(List<T> users) {
        if (users == null || users.size() <= 0) {
            return;
        }
        MepCoreManager.getInstance().getPresenceManager().fetchPresences(users, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "queryPresenceStatus onCompleted.");

                if (view != null) {
                    view.refreshMembers(users);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
            }
        });
    }

    public void attachView(SigneesView view) {
        this.view = view;
        fetchTeams();

        MepCoreManager.getInstance().getPresenceManager().addPresenceListener(this);
    }
}
