/*
 * Fetches team member lists through a BinderInteractor and keeps each successful result by team id
 * for the manager's lifetime. fetchMembers() answers from this cache synchronously or asks the
 * interactor and caches non-null responses. fetchMembersOfTeams() runs one fetchMembers() per team
 * and merges the results into one map keyed by user id once every team has answered.
 */
package app.workspace;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class TeamManager {
    private final app.interactor.BinderInteractor teamApi;
    /**
     * Never evicted; a cached list is handed out as the same instance on every later call.
     */
    private final Map<String, List<app.model2.GroupMember>> membersByTeam;

    public TeamManager(app.interactor.BinderInteractor teamApi) {
        this.teamApi = teamApi;
        this.membersByTeam = new HashMap<>();
    }

    public void fetchMembers(final app.model2.UserTeam group, final app.interactor.ResultCallback<List<app.model2.GroupMember>> callback) {
        final String teamId = group.getGroupId();
        Log.d("MEPTeamManager", "fetchTeamMembers(), teamId={}", teamId);
        // A cached entry, even an empty list, skips the request; the callback then runs before
        // fetchMembers() returns.
        if (this.membersByTeam.containsKey(teamId)) {
            if (callback != null) {
                callback.onCompleted(this.membersByTeam.get(teamId));
            }
        } else {
            this.teamApi.fetchTeamMembers(group, new app.interactor.ResultCallback<List<app.model2.GroupMember>>() {
                @Override
                public void onCompleted(List<app.model2.GroupMember> response) {
                    // Errors and null responses are not cached, so the next call for that team
                    // asks again.
                    if (response != null) {
                        membersByTeam.put(teamId, response);
                    }
                    if (callback != null) {
                        callback.onCompleted(response);
                    }
                }

                @Override
                public void onError(final int code, final String msg) {
                    if (callback != null) {
                        callback.onError(code, msg);
                    }
                }
            });
        }
    }

    public void fetchMembersOfTeams(final Collection<app.model2.UserTeam> groupList, final app.interactor.ResultCallback<Map<String, app.model2.User>> callback) {
        Log.d("MEPTeamManager", "fetchTeamsMembers(), teamList size={}", groupList.size());
        if (groupList.size() > 0) {
            // The latch counts answers, not successes: each team counts down once, on success or
            // on error, and the merged map goes out when the count reaches zero.
            final CountDownLatch latch = new CountDownLatch(groupList.size());
            final Map membersById = new HashMap();

            for (final app.model2.UserTeam group : groupList) {
                this.fetchMembers(group, new app.interactor.ResultCallback<List<app.model2.GroupMember>>() {
                    @Override
                    public void onCompleted(List<app.model2.GroupMember> members) {
                        if (members != null) {
                            for (final app.model2.GroupMember user : members) {
                                // A user in several teams appears once; the entry from whichever
                                // team answered later wins.
                                membersById.put(user.getUserId(), user);
                            }
                        }
                        latch.countDown();
                        if (latch.getCount() == 0) {
                            if (callback != null) {
                                callback.onCompleted(membersById);
                            }
                        }
                    }

                    @Override
                    public void onError(final int code, final String msg) {
                        // A failed team contributes nothing and its error is not passed on; the
                        // caller still gets onCompleted with the other teams' members.
                        latch.countDown();
                        if (latch.getCount() == 0) {
                            if (callback != null) {
                                callback.onCompleted(membersById);
                            }
                        }
                    }
                });
            }
        } else {
            // Example: an empty team list completes at once with an empty map.
            if (callback != null) {
                callback.onCompleted(new HashMap(0));
            }
        }
    }
}
