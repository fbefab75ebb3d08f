/*
 * Tracks the signed-in user's teams through the SDK client. A subscription on the user's groups
 * fills userTeamsById and forwards later pushes to the listener, and a second subscription does
 * the same for managed teams in managedTeamsById. One-shot requests list groups, managed teams and
 * collab teams, add or remove team members, fetch a group avatar and search a team's members and
 * managers. Lookups by user id or phone number scan the members of the cached user teams, so they
 * find nothing until a groups reply has filled the map. release closes both subscriptions.
 */
package app.interactor;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.callbacks.ApiCallbacks;
import core.AppContext;
import app.callbacks.InitialsCallback;
import app.client.SdkClient;
import app.client.SdkClient.ErrorCallback;
import app.client.SdkClient.ExtendedErrorCallback;
import app.model2.BaseObject;
import app.model2.GroupMember;
import app.model2.OrgUser;
import app.model2.User;
import app.model2.UserTeam;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.util.StringUtils;

public class UserTeamsInteractor implements BinderMemberInteractor {

    private SdkClient binderSdk;
    /**
     * User teams from the groups property, keyed by team id. Full replies (type 10 only) and ADD
     * pushes fill it. DELETE pushes remove entries, and fetchMyTeams empties it.
     */
    private final Map<String, UserTeam> userTeamsById = new HashMap<>();
    /**
     * Managed teams keyed by id, kept by the managed-teams subscription and cleared each time that
     * subscription is restarted.
     */
    private final Map<String, UserTeam> managedTeamsById = new HashMap<>();
    /**
     * Receives pushes for the groups subscription only; subscribeManagedTeams reports to the
     * listener passed to it.
     */
    private BinderMemberListener listener;
    /**
     * Each subscription id is also the request id of its subscribe request. Null or empty means
     * none is open.
     */
    private String myTeamsSubscriptionId;
    private String managedTeamsSubscriptionId;

    public UserTeamsInteractor() {
        this.binderSdk = AppContext.getSdkClient();
    }

    @Override
    public void release() {
        // Closes both subscriptions but keeps the listener and the cached teams.
        unsubscribeMyTeams();
    }

    @Override
    public void fetchMyTeams(final ResultCallback<Collection<UserTeam>> callback) {
        if (binderSdk == null) {
            // Throws rather than completing the callback, so a missing client reaches the caller
            // as an exception.
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        unsubscribeMyTeams();
        // Emptied before subscribing, so the first reply rebuilds the cache instead of merging
        // into entries from an earlier subscription.
        userTeamsById.clear();
        myTeamsSubscriptionId = UUID.randomUUID().toString();
        // onUpdate receives later incremental pushes. onResponse receives the first full
        // list and completes the callback.
        binderSdk.registerSubscription(myTeamsSubscriptionId, new ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String localeId) {
                handleMyTeamsUpdate(response);
            }

            @Override
            public void onResponse(Response response, String localeId) {
                handleMyTeamsResponse(response, callback);
            }
        });

        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(myTeamsSubscriptionId);
        request.setSubscribe(true);
        // Groups are read from the signed-in user's own object.
        request.setObjectId(binderSdk.getUserObjectId());
        request.addParam("property", "groups");
        Log.v("UserTeamsInteractor", "subscribe(), request={}", request);
        binderSdk.subscribe(request);
    }

    /**
     * Closes the managed-teams subscription too, so fetchMyTeams also resets it.
     * managedTeamsById is left untouched.
     */
    private void unsubscribeMyTeams() {
        if (!TextUtils.isEmpty(myTeamsSubscriptionId)) {
            binderSdk.unsubscribe(myTeamsSubscriptionId);
            myTeamsSubscriptionId = null;
        }
        if (!TextUtils.isEmpty(managedTeamsSubscriptionId)) {
            binderSdk.unsubscribe(managedTeamsSubscriptionId);
            managedTeamsSubscriptionId = null;
        }
    }

    private void handleMyTeamsUpdate(Response response) {
        Log.i("UserTeamsInteractor", "handleMyTeamsUpdate: response={}", response);
        // Null responses, failures, missing data and a missing groups list are ignored; an empty
        // list notifies nobody.
        if (response == null) {
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> groups = data.getDataList("groups");
                if (groups != null) {
                    //handle changes
                    List<UserTeam> addedTeams = null;
                    List<UserTeam> updatedTeams = null;
                    List<UserTeam> removedTeams = null;

                    for (ResponseData group : groups) {
                        String groupId = group.getString("id");
                        String operation = group.getString("operation");
                        // Unlike the full reply, ADD does not check the team type, so a pushed
                        // team of any type enters the cache. A cached team is reused instead of
                        // rebuilt.
                        if ("ADD".equals(operation)) {
                            UserTeam team = userTeamsById.get(groupId);
                            if (team == null) {
                                team = new UserTeam(binderSdk.getUserObjectId(), groupId);
                                userTeamsById.put(groupId, team);
                            }
                            if (addedTeams == null) {
                                addedTeams = new ArrayList<>();
                            }
                            addedTeams.add(team);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE only reports teams already cached, passing on the cached
                            // object unchanged.
                            UserTeam team = userTeamsById.get(groupId);
                            if (team != null) {
                                if (updatedTeams == null) {
                                    updatedTeams = new ArrayList<>();
                                }
                                updatedTeams.add(team);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the entry and reports it. Ids not in the cache are
                            // skipped, as are operations other than these three.
                            UserTeam team = userTeamsById.remove(groupId);
                            if (team != null) {
                                if (removedTeams == null) {
                                    removedTeams = new ArrayList<>();
                                }
                                removedTeams.add(team);
                            }
                        }
                    }

                    //notify listener
                    if (listener != null) {
                        if (addedTeams != null && !addedTeams.isEmpty()) {
                            listener.onMembersAdded(addedTeams);
                        }
                        if (updatedTeams != null && !updatedTeams.isEmpty()) {
                            listener.onMembersRemoved(updatedTeams);
                        }
                        if (removedTeams != null && !removedTeams.isEmpty()) {
                            listener.onMembersUpdated(removedTeams);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a full-list reply for both fetchMyTeams and fetchAllMembers. Only entries whose
     * team type is 10 are stored. Entries already in the map stay, since this does not clear it.
     * The callback receives the live values() view of the map, not a copy, so later pushes show up
     * in it.
     */
    private void handleMyTeamsResponse(Response response, final ResultCallback<Collection<UserTeam>> callback) {
        Log.i("UserTeamsInteractor", "handleMyTeamsResponse: response={}", response);
        // On a null response neither callback method runs.
        if (response == null) {
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> groups = data.getDataList("groups");
                if (groups != null) {
                    for (ResponseData group : groups) {
                        String groupId = group.getString("id");
                        // A new UserTeam is built for each entry and put over any cached one with
                        // the same id, so earlier objects are replaced, not reused. Example: with
                        // t1 cached, a reply with t1 (type 10) and t2 (type 20) leaves a new t1
                        // object in the map and skips t2.
                        UserTeam team = new UserTeam(binderSdk.getUserObjectId(), groupId);
                        if (team.getType() == 10) {
                            userTeamsById.put(groupId, team);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(userTeamsById.values());
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    public User getMemberByUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        // Walks every cached team and returns the first member whose user id matches. A user in
        // two teams is found in whichever team the map yields first.
        synchronized (userTeamsById) {
            Collection<UserTeam> userTeams = userTeamsById.values();
            if (userTeams != null) {
                for (UserTeam userTeam : userTeams) {
                    List<OrgUser> members = userTeam.getMembers();
                    if (members != null) {
                        for (User member : members) {
                            if (TextUtils.equals(member.getUserId(), userId)) {
                                return member;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    public User findMemberByPhoneNumber(String number) {
        if (StringUtils.isEmpty(number)) {
            return null;
        }

        Map<String, UserTeam> teamsMap = userTeamsById;
        if (teamsMap != null) {
            synchronized (teamsMap) {
                Collection<UserTeam> userTeams = userTeamsById.values();
                if (userTeams != null) {
                    for (UserTeam userTeam : userTeams) {
                        List<OrgUser> members = userTeam.getMembers();
                        if (members != null) {
                            for (User member : members) {
                                // A member matches if the number compares equal to any of its
                                // three stored numbers. The first match in map order is returned.
                                if (PhoneNumberUtils.compare(number, member.getPhoneNumber()) ||
                                        PhoneNumberUtils.compare(number, member.getWorkPhoneNumber()) ||
                                        PhoneNumberUtils.compare(number, member.getMobilePhoneNumber())) {
                                    return member;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void fetchAllMembers(final ResultCallback<Collection<UserTeam>> callback) {
        //Retrieve all org teams
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // Same request as fetchMyTeams but one-shot. The shared handler merges the reply into
        // userTeamsById without clearing it, and no pushes follow.
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserObjectId());
        request.addParam("property", "groups");
        Log.v("UserTeamsInteractor", "retrieveTeams(), request={}", request);
        binderSdk.sendRequest(request, new ErrorCallback() {
            @Override
            public void onResponse(Response response, String localeId) {
                handleMyTeamsResponse(response, callback);
            }
        });
    }

    @Override
    public void addMembers(List<String> memberIds, UserTeam team, final ResultCallback<Void> callback) {
        //add user to client group
        Request request = new Request("GROUP_ADD_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(team.getTeamId());
        request.addParam("user_ids", memberIds);
        Log.d("UserTeamsInteractor", "assignToClientGroup(), req={}", request);
        binderSdk.sendRequest(request, ApiCallbacks.createCallback(callback));
    }

    @Override
    public void setListener(BinderMemberListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAllMembers(final ResultCallback<Collection<UserTeam>> callback) {
        // Asks for managed teams once. The reply is filtered and passed to the callback without
        // touching managedTeamsById.
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserObjectId());
        request.addParam("property", "managed_teams");
        Log.v("UserTeamsInteractor", "retrieveManagedTeams(), request={}", request);
        binderSdk.sendRequest(request, new ErrorCallback() {
            @Override
            public void onResponse(Response response, String locale) {
                relayManagedTeamsResponse(callback, response, locale);
            }
        });
    }

    @Override
    public Collection<UserTeam> subscribeManagedTeams(final BinderMemberListener listener) {
        // An earlier subscription is closed before its id is overwritten.
        if (!TextUtils.isEmpty(managedTeamsSubscriptionId)) {
            binderSdk.unsubscribe(managedTeamsSubscriptionId);
        }

        managedTeamsSubscriptionId = UUID.randomUUID().toString();
        // Because the map is cleared here, the copy returned below starts from an empty map.
        managedTeamsById.clear();
        binderSdk.registerSubscription(managedTeamsSubscriptionId, new ExtendedErrorCallback() {

            @Override
            public void onUpdate(Response response, String locale) {
                Log.d("UserTeamsInteractor", "subscribeManagedTeams, response={}", response);
                if (response == null) {
                    return;
                }
                if (response.isSuccess()) {
                    ResponseData responseData = response.getData();
                    if (responseData == null) {
                        return;
                    }
                    List<ResponseData> managedTeamsData = responseData.getDataList("managed_teams");
                    List<UserTeam> addedTeams = new ArrayList<>();
                    List<UserTeam> updatedTeams = new ArrayList<>();
                    List<UserTeam> removedTeams = new ArrayList<>();
                    for (ResponseData managedTeamData : managedTeamsData) {
                        String managedTeamId = managedTeamData.getString("id");
                        String operation = managedTeamData.getString("operation");
                        // ADD and UPDATE are treated alike here: an id not yet cached becomes an
                        // added team and a cached one an updated team. Example: with t1 cached,
                        // ADD t1 and UPDATE t2 report t1 as updated and t2 as added.
                        if ("ADD".equals(operation) ||
                                "UPDATE".equals(operation)) {
                            UserTeam managedTeam = managedTeamsById.get(managedTeamId);
                            if (managedTeam == null) {
                                managedTeam = new UserTeam(binderSdk.getUserObjectId(), managedTeamId);
                                managedTeamsById.put(managedTeamId, managedTeam);
                                addedTeams.add(managedTeam);
                            } else {
                                updatedTeams.add(managedTeam);
                            }
                        } else if ("DELETE".equals(operation)) {
                            UserTeam managedTeam = managedTeamsById.remove(managedTeamId);
                            if (managedTeam != null) {
                                removedTeams.add(managedTeam);
                            }
                        }
                    }
                    if (!removedTeams.isEmpty()) {
                        listener.onMembersUpdated(removedTeams);
                    }
                    if (!addedTeams.isEmpty()) {
                        listener.onMembersAdded(addedTeams);
                    }
                    if (!updatedTeams.isEmpty()) {
                        listener.onMembersRemoved(updatedTeams);
                    }
                }
            }

            @Override
            public void onResponse(Response response, String locale) {
                Log.d("UserTeamsInteractor", "subscribeManagedTeams, execute response={}", response);
                if (!response.isSuccess()) {
                    return;
                }
                ResponseData responseData = response.getData();
                if (responseData == null) {
                    return;
                }
                List<ResponseData> managedTeamsData = responseData.getDataList("managed_teams");
                // The first full reply fills the cache with a new object per id and notifies
                // nobody; no type filter applies here.
                for (ResponseData managedTeamData : managedTeamsData) {
                    String managedTeamId = managedTeamData.getString("id");
                    UserTeam managedTeam = new UserTeam(binderSdk.getUserObjectId(), managedTeamId);
                    managedTeamsById.put(managedTeamId, managedTeam);
                }
            }
        });
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(managedTeamsSubscriptionId);
        request.setSubscribe(true);
        request.setObjectId(binderSdk.getUserObjectId());
        request.addParam("property", "managed_teams");
        Log.d("UserTeamsInteractor", "subscribeManagedTeams, request={}", request);
        binderSdk.subscribe(request);

        // The copy reflects the map at the moment this returns. Teams put by onResponse afterwards
        // show up only in managedTeamsById and in later pushes.
        return new ArrayList<>(managedTeamsById.values());
    }

    private void relayManagedTeamsResponse(final ResultCallback<Collection<UserTeam>> callback,
                                           Response response, String locale) {
        handleManagedTeamsResponse(response, callback);
    }

    private void handleManagedTeamsResponse(Response response, final ResultCallback<Collection<UserTeam>> callback) {
        Log.i("UserTeamsInteractor", "handleManagedTeamsResponse: response={}", response);
        if (response == null) {
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            List<UserTeam> userTeams = new ArrayList<>();
            if (data != null) {
                List<ResponseData> groups = data.getDataList("managed_teams");
                if (groups != null) {
                    for (ResponseData group : groups) {
                        String groupId = group.getString("id");
                        UserTeam team = new UserTeam(binderSdk.getUserObjectId(), groupId);
                        // Only entries of team type 20 reach the callback; others are dropped.
                        if (team.getType() == 20) {
                            userTeams.add(team);
                        }
                    }
                }
            }
            // Completes with a new list even when data or the list is missing, so the caller gets
            // an empty result rather than an error.
            if (callback != null) {
                callback.onCompleted(userTeams);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    public void removeMember(User user, UserTeam team, final ResultCallback<Void> callback) {
        //remove user from client group
        if (user == null) {
            // A null user is rejected locally with error 406 and no request is sent.
            Log.w("UserTeamsInteractor", "unAssignToClientGroup(), member is null!");
            if (callback != null) {
                callback.onError(406, "member is null");
            }
            return;
        }

        Request request = new Request("GROUP_REMOVE_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(team.getTeamId());
        // Removes one user, by user id, from the team's object.
        request.addParam("user_id", user.getUserId());
        Log.d("UserTeamsInteractor", "unAssignToClientGroup(), req={}", request);
        binderSdk.sendRequest(request, (response, locale) -> handleUnassignResponse(callback, response, locale));
    }

    private static void handleUnassignResponse(final ResultCallback<Void> callback, Response response, String locale) {
        Log.d("UserTeamsInteractor", "unAssignToClientGroup(), response={}", response);
        // Success completes with null, the only value a Void result can carry.
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    public Collection<UserTeam> getAllMembers() {
        // filled when the response arrives
        final ArrayList<UserTeam> userTeams = new ArrayList<>();
        // The list is returned at once and filled later by the reply handler. Callers see it empty
        // until then and get no signal when it fills.
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getUserObjectId());
        request.addParam("property", "collab_teams");
        Log.d("UserTeamsInteractor", "retrieveCollabTeams, request={}", request);
        binderSdk.sendRequest(request, (response, locale) -> handleCollabTeamsResponse(userTeams, response, locale));
        return userTeams;
    }

    private void handleCollabTeamsResponse(ArrayList userTeams, Response response, String locale) {
        Log.d("UserTeamsInteractor", "retrieveCollabTeams, response={}", response);
        if (!response.isSuccess()) {
            return;
        }
        ResponseData responseData = response.getData();
        if (responseData == null) {
            return;
        }
        List<ResponseData> collabTeamsData = responseData.getDataList("collab_teams");
        // Collab teams are added without a type filter and without touching either cache.
        for (ResponseData collabTeamData : collabTeamsData) {
            String collabTeamId = collabTeamData.getString("id");
            UserTeam collabTeam = new UserTeam(binderSdk.getUserObjectId(), collabTeamId);
            userTeams.add(collabTeam);
        }
    }

    @Override
    public void downloadGroupAvatar(String groupId, final BaseObject.Callback callback) {
        Request request = new Request("RETRIEVE_PROPERTY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(groupId);
        // Asks only for the group_avatar property of the given group.
        request.addParam("properties", Collections.singletonList("group_avatar"));

        if (callback != null) {
            request.setCallbackEnabled(true);
        }
        Log.d("UserTeamsInteractor", "downloadCover, req={}", request);
        // InitialsCallback gets the property name and the caller's callback and does the handling;
        // this override only logs before delegating.
        binderSdk.sendRequest(request, new InitialsCallback("group_avatar", callback) {
            @Override
            public void onResponse(Response response, String localId) {
                Log.d("UserTeamsInteractor", "downloadCover, resp={}", response);
                super.onResponse(response, localId);
            }
        });
    }

    @Override
    public void retrieveClientGroupMembersAndManagers(UserTeam userTeam, final ResultCallback<List<GroupMember>> callback, boolean membersOnly) {
        if (userTeam == null) {
            // A null team is rejected with error 406 before any request is sent.
            Log.w("UserTeamsInteractor", "retrieveClientGroupMembersAndManagers(), userTeam is null!");
            if (callback != null) {
                callback.onError(406, "userTeam is null");
            }
            return;
        }

        Request request = new Request("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userTeam.getTeamId());
        request.addParam("include_all_user", true);
        // A start of 0 with a limit of Integer.MAX_VALUE asks for every member in a single page.
        request.addParam("start", 0);
        request.addParam("limit", Integer.MAX_VALUE);
        Log.d("UserTeamsInteractor", "retrieveClientGroupMembersAndManagers(), req={}", request);
        binderSdk.sendRequest(request, (response, locale) -> relayGroupMembersResponse(userTeam, callback, membersOnly, response, locale));
    }

    private void relayGroupMembersResponse(UserTeam userTeam, final ResultCallback<List<GroupMember>> callback,
                                           boolean membersOnly, Response response, String locale) {
        handleGroupMembersResponse(userTeam, response, callback, membersOnly);
    }

    private void handleGroupMembersResponse(UserTeam userTeam, Response response, final ResultCallback<List<GroupMember>> callback, boolean membersOnly) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            final List<GroupMember> members = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                // Each entry becomes a GroupMember whose object id is the team and whose item id
                // is the user id.
                List<ResponseData> groupMembers = data.getDataList("group_users");
                if (groupMembers != null) {
                    for (ResponseData member : groupMembers) {
                        String userId = member.getString("id");
                        GroupMember groupMember = new GroupMember();
                        groupMember.setObjectId(userTeam.getTeamId());
                        groupMember.setItemId(userId);
                        members.add(groupMember);
                    }
                }
                // Managers are appended after members unless membersOnly is set. A user listed
                // both ways appears twice.
                if (!membersOnly) {
                    List<ResponseData> groupManagers = data.getDataList("group_manager_users");
                    if (groupManagers != null) {
                        for (ResponseData manager : groupManagers) {
                            String userId = manager.getString("id");
                            GroupMember groupMember = new GroupMember();
                            groupMember.setObjectId(userTeam.getTeamId());
                            groupMember.setItemId(userId);
                            members.add(groupMember);
                        }
                    }
                }
            }
            // Also completes, with an empty list, when data is missing.
            if (callback != null) {
                callback.onCompleted(members);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

}
