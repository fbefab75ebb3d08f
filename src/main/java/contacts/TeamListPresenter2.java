/*
 * Loads a team's members and the binders shared with it, sorts both and pushes them to a TeamView,
 * keeping member presence current. init must come before attachView, which shows team info,
 * fetches members and shared binders, and registers for presence; detachView unregisters and drops
 * the view, and release closes the interactors. The binder subscription made in init makes every
 * load, change or removal of binders refetch the shared list. Every view update first checks that
 * a view is attached, so results arriving after detachView are not shown.
 */
package contacts;

import app.mvp.Presenter;

import app.call.util.SessionUtils;
import app.interactor.BinderInteractor;
import app.interactor.BinderTransactionService;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.Callback;
import app.interactor.PresenceInteractor;
import app.interactor.UserBinderInteractorImpl;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserTeam;
import app.util2.DisplayNameUtils;
import app.workspace.MepCoreManager;
import app.workspace.PresenceManager;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamListPresenter2 implements Presenter<TeamView, UserTeam>,
        BinderTransactionService.TransactionListener, PresenceManager.PresenceListener {

    private static final String TAG = "J";

    private TeamView view;
    private UserTeam team;
    private BinderInteractor interactor;

    private UserBinderInteractorImpl binderInteractor;

    /**
     * Members last shown, at most 10; presence updates are written onto these same objects.
     */
    private List<GroupMember> displayedTeams;

    Comparator<UserBinder> binderSorter = (binder1, binder2) -> compareBinders(binder1, binder2);
    private Comparator<GroupMember> teamSorter = (teamA, teamB) -> compareTeams(teamA, teamB);

    @Override
    public void onPresentitiesUpdated(Collection<PresenceInteractor.PresenceData> presenceData) {
        if (displayedTeams != null && !displayedTeams.isEmpty()) {
            for (PresenceInteractor.PresenceData data : presenceData) {
                for (User user : displayedTeams) {
                    if (data.userId.equals(user.getUserId())) {
                        user.setPresenceStatus(data.status);
                        break;
                    }
                }
            }
        }

        if (view != null) {
            view.refreshMembers(null);
        }
    }

    /**
     * Must run before attachView, since fetchTeamList and retrieveSharedBinders need the
     * interactor created here. The listener is set before subscribing so binder callbacks can
     * reach this presenter, even before any view is attached.
     */
    public void init(UserTeam team) {
        this.team = team;
        this.interactor = new BizGroupInteractorImpl();
        this.binderInteractor = new UserBinderInteractorImpl();
        binderInteractor.setListener(this);
        binderInteractor.subscribeBinders(true, null);
    }

    @Override
    public void detachView() {
        this.view = null;
        MepCoreManager.getInstance().getPresenceManager().removeListener(this);
    }

    /**
     * Order: team info first, then member and shared-binder fetches, then the presence listener,
     * which detachView removes.
     */
    public void attachView(TeamView view) {
        this.view = view;
        if (this.view != null) {
            this.view.showTeamInfo(team);
        }
        fetchTeamList();

        retrieveSharedBinders();
        MepCoreManager.getInstance().getPresenceManager().addListener(this);
    }

    private void fetchTeamList() {
        Log.d(TAG, "fetchTeamList teams = {}");
        if (interactor == null) {
            return;
        }

        if (view != null) {
            view.showLoading();
        }
        interactor.fetchTeamMembers2(team, new Callback<List<GroupMember>>() {
            @Override
            public void onSuccess(List<GroupMember> teams) {
                Collections.sort(teams, teamSorter);
                boolean isMoreVisible = false;
                List<GroupMember> items;
                // At most 10 members are shown: with 25, items is the first 10 of the sorted list,
                // isMoreVisible is true and 25 is passed as the total; subList is a view onto the
                // sorted list.
                if (teams.isEmpty() || teams.size() <= 10) {
                    items = teams;
                } else {
                    isMoreVisible = true;
                    items = teams.subList(0, 10);
                }

                // displayedTeams is recorded only while a view is attached, yet presence is still
                // queried for the shown members.
                if (view != null) {
                    view.showMembers(items, isMoreVisible, teams.size());
                    displayedTeams = items;
                    view.hideLoading();
                }

                queryPresence(items);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "errorCode = {} message ={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    public void retrieveSharedBinders() {
        if (interactor == null) {
            // Reached when init was never called or after release; fetchTeamList instead returns
            // silently in that case.
            throw new IllegalStateException("mInteractor must not be null");
        }
        // group type 30 is a temporary team
        if (team.getGroupType() == 30) {
            Log.d(TAG, "retrieveSharedBinders: not display shared workspace for temp team");
            return;
        }
        interactor.fetchSharedBinders2(team, new Callback<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> binders) {
                Log.i(TAG, "onCompleted()");

                Collections.sort(binders, binderSorter);
                if (view != null) {
                    view.showRecentItems(binders);
                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    // On failure the view receives null rather than a list.
                    view.showRecentItems(null);
                }
            }
        });
    }

    public boolean isSharable() {
        return SessionUtils.isNotifiableItem(team);
    }

    /**
     * Conversations and relations with social type 0 come first, then other relations, then
     * binders that are neither; within one group the newer getLastFeedTimestamp comes first.
     * Example: two conversations stamped 200 and 100 compare as Long.compare(100, 200) = -1 with
     * the 200 one as binder1, so it sorts ahead.
     */
    private static int compareBinders(UserBinder binder1, UserBinder binder2) {
        if ((binder1.isRelation()) && binder1.getSocialType() != 0 && binder2.isRelation() && binder2.getSocialType() != 0) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder1.getLastFeedTimestamp());
        } else if (binder1.isConversation() && ((binder2.isRelation()
                && binder2.getSocialType() == 0)
                || binder2.isConversation())) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder1.getLastFeedTimestamp());
        } else if (binder1.isRelation() && binder1.getSocialType() == 0
                && ((binder2.isRelation() && binder2.getSocialType() == 0)
                || binder2.isConversation())) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder1.getLastFeedTimestamp());
        } else if (binder1.isConversation() || (binder1.isRelation() && binder1.getSocialType() == 0)) {
            return -1;
        } else if (!binder1.isConversation() && !binder1.isRelation()
                && !binder2.isConversation() && !binder2.isRelation()) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder1.getLastFeedTimestamp());
        } else if (binder1.isRelation() && !binder2.isConversation() && !binder2.isRelation()) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Admins first, then featured members, then display name ignoring case; a featured non-admin
     * sorts after any admin but before a plain member.
     */
    private static int compareTeams(GroupMember teamA, GroupMember teamB) {

        if (teamA.isAdmin() && !teamB.isAdmin()) {
            return -1;
        }
        if (!teamA.isAdmin() && teamB.isAdmin()) {
            return 1;
        }

        if (teamA.isFeatured() && !teamB.isFeatured()) {
            return -1;
        }
        if (!teamA.isFeatured() && teamB.isFeatured()) {
            return 1;
        }
        return DisplayNameUtils.getContactName(teamA).compareToIgnoreCase(DisplayNameUtils.getContactName(teamB));
    }

    public boolean isTempTeam() {
        return team != null && team.getGroupType() == 30;
    }

    /**
     * Skips null or empty lists; on success the view refreshes just these members, while errors
     * are only logged.
     */
    public void queryPresence(final List<GroupMember> teams) {
        if (teams == null || teams.isEmpty())
            return;

        MepCoreManager.getInstance().getPresenceManager().queryPresenceStatus(teams, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "queryPresenceStatus onCompleted.");
                if (view != null) {
                    view.refreshMembers(teams);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void release() {
        if (interactor != null) {
            interactor.close();
            interactor = null;
        }

        if (binderInteractor != null) {
            binderInteractor.close();
            binderInteractor = null;
        }
    }

    @Override
    public void onTransactionsLoaded(List<UserBinder> transactionList) {
        retrieveSharedBinders();
    }

    @Override
    public void onTransactionsChanged(List<UserBinder> transactionList) {
        retrieveSharedBinders();
    }

    @Override
    public void onTransactionsRemoved(List<UserBinder> transactionList) {
        retrieveSharedBinders();
    }
}
