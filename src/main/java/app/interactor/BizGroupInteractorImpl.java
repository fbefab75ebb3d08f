/*
 * Sends org-member, team and QR-token requests through the SDK client and turns the responses into
 * GroupMember or UserTeam objects delivered to ResultCallbacks. Public teams work by subscription:
 * subscribePublicTeams registers a callback under a fresh id, the first response fills teamsById
 * through handleRetrieveTeamsResponse, and later pushes go through handleTeamsUpdate, which edits
 * the same map and notifies the listener given to setListener. destroy ends that subscription.
 * Most requests read the org id from AppSession at call time, so they act on whichever org the
 * session holds when they are sent.
 */
package app.interactor;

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
import app.client.SdkClient;
import app.model2.GroupMember;
import app.model2.OrgGroup;
import app.model2.UserTeam;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.util.StringUtils;
import app.util3.ListUtils;

public class BizGroupInteractorImpl implements BinderInteractor {
    private static final String TAG = BizGroupInteractorImpl.class.getSimpleName();

    /**
     * Taken once when the object is built; subscribePublicTeams throws if it is null, while the
     * other request methods call it without a check.
     */
    private SdkClient binderSdk = AppContext.getSdk();
    private String subscriptionId;
    /**
     * May stay null; team pushes still update teamsById but no one is told.
     */
    private BinderInteractor.InteractorListener listener;

    private Map<String, OrgGroup> membersById = new HashMap<>();
    /**
     * Cache of teams keyed by team id, shared by the initial retrieve and by subscription pushes,
     * so an UPDATE reports the same instance that was handed out before; cleared on each new
     * subscription.
     */
    private Map<String, UserTeam> teamsById = new HashMap<>();

    /**
     * A null group leaves the group id unset, so the search covers the whole org. The caller
     * passes recursively as bizGroup == null: with no group, start 0 and limit 50, the request
     * asks for the first 50 members org-wide, recursively.
     */
    private static Request buildSearchRequest(OrgGroup bizGroup, int start, int limit, boolean recursively) {
        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(AppSession.getInstance().getOrgId());

        if (bizGroup != null) {
            req.setGroupId(bizGroup.getId());
        }

        req.addParam("start", start);
        req.addParam("limit", limit);
        req.addParam("recursively", recursively);
        return req;
    }

    /**
     * Applies one subscription push to teamsById. ADD reuses a cached team or creates and stores
     * one. UPDATE is reported only for a known id. DELETE removes the id and is reported only if
     * it was present. Any other operation is ignored. A null or failed response, or one with no
     * data or no team list, changes nothing and notifies no one.
     */
    private void handleTeamsUpdate(Response response) {
        Log.d(TAG, "handleTeamsUpdate(), response={}", response);

        // Created lazily, so each stays null when the push has no entry of that kind.
        List<UserTeam> addedTeams = null;
        List<UserTeam> updateTeams = null;
        List<UserTeam> deletedTeams = null;

        if (response == null) {
            return;
        }

        if (response.getStatus() != Response.ResponseStatus.SUCCESS) {
            return;
        }

        ResponseData data = response.getData();

        if (data == null) {
            return;
        }

        List<ResponseData> teams = data.getList("org_public_teams");

        if (teams == null) {
            return;
        }

        for (ResponseData entity : teams) {
            String id = entity.getString("id");
            String operation = entity.getString("operation");
            UserTeam userTeam;

            // An ADD for an id already cached is still reported as created, with the cached object
            // rather than a new one.
            if ("ADD".equals(operation)) {
                userTeam = teamsById.get(id);

                if (userTeam == null) {
                    userTeam = new UserTeam(
                            AppSession.getInstance().getOrgId(), id);
                    teamsById.put(id, userTeam);
                }

                if (addedTeams == null) {
                    addedTeams = new ArrayList<>();
                }

                addedTeams.add(userTeam);
            } else if ("UPDATE".equals(operation)) {
                userTeam = teamsById.get(id);

                if (userTeam != null) {
                    if (updateTeams == null) {
                        updateTeams = new ArrayList<>();
                    }

                    updateTeams.add(userTeam);
                }
            } else if ("DELETE".equals(operation)) {
                userTeam = teamsById.remove(id);

                if (userTeam != null) {
                    if (deletedTeams == null) {
                        deletedTeams = new ArrayList<>();
                    }

                    deletedTeams.add(userTeam);
                }
            }
        }

        // Listener calls run in a fixed order, created, then updated, then deleted, and only for
        // non-empty groups, so a push with only DELETE entries yields just onTeamsDeleted.
        if (listener != null) {
            if (addedTeams != null && !addedTeams.isEmpty()) {
                listener.onTeamsCreated(addedTeams);
            }

            if (updateTeams != null && !updateTeams.isEmpty()) {
                listener.onTeamsUpdated(updateTeams);
            }

            if (deletedTeams != null && !deletedTeams.isEmpty()) {
                listener.onTeamsDeleted(deletedTeams);
            }
        }
    }

    /**
     * Handles the first response of the subscription. New ids are added to teamsById, but ids
     * missing from the response are not removed. The response must be non-null, because its status
     * is read without a check.
     */
    private void handleRetrieveTeamsResponse(Response response, final ResultCallback<Collection<UserTeam>> callback) {
        Log.d(TAG, "handleRetrieveTeamsResponse(), response={}", response);

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();

            if (data != null) {
                List<ResponseData> teams = data.getList("org_public_teams");

                if (teams != null) {
                    for (ResponseData entity : teams) {
                        String id = entity.getString("id");
                        UserTeam userTeam = teamsById.get(id);

                        if (userTeam == null) {
                            userTeam = new UserTeam();
                            userTeam.setOrgId(AppSession.getInstance().getOrgId());
                            userTeam.setId(id);
                            teamsById.put(id, userTeam);
                        }
                    }
                }
            }

            if (callback != null) {
                // Passes the map's values view, not a copy, so later pushes that add or remove
                // teams change what the receiver holds.
                callback.onSuccess(teamsById.values());
            }
        } else {
            if (callback != null) {
                callback.onFailure(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Builds one GroupMember per group_users entry and stamps each with the team's group id as its
     * org id, not the session org. A success with no data yields an empty list. Hidden members are
     * not filtered out here, unlike in parseGroupUsers.
     */
    private void handleTeamMembersResponse(final UserTeam userTeam, Response response, final ResultCallback<List<GroupMember>> callback) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<GroupMember> members = new ArrayList<>();
            String groupUserId;
            ResponseData data = response.getData();
            GroupMember member;

            if (data != null) {
                List<ResponseData> users = data.getList("group_users");

                if (users != null) {
                    for (ResponseData entity : users) {
                        groupUserId = entity.getString("id");
                        member = new GroupMember();
                        member.setOrgId(userTeam.getGroupId());
                        member.setId(groupUserId);
                        members.add(member);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(members);
            }
        } else {
            if (callback != null) {
                callback.onFailure(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Returns true, after reporting failure 404 when a callback is given, if the session org id is
     * null or empty; the caller must then stop. Returns false with no side effect otherwise.
     */
    private static boolean checkOrgIdIfEmpty(ResultCallback<List<GroupMember>> callback) {
        String orgId = AppSession.getInstance().getOrgId();
        if (!TextUtils.isEmpty(orgId)) {
            return false;
        }
        Log.w(TAG, "checkOrgIdIfEmpty: no org id!");
        if (callback != null) {
            callback.onFailure(404, "No org id");
        }
        return true;
    }

    /**
     * Converts group_users entries into members of the current session org, skipping those whose
     * isHidden is true and keeping response order. A success without data or list still calls
     * onSuccess, with an empty list.
     */
    private void parseGroupUsers(Response response, ResultCallback<List<GroupMember>> callback) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            List<GroupMember> members = new ArrayList<>();
            String groupUserId;
            ResponseData data = response.getData();
            GroupMember member;

            if (data != null) {
                List<ResponseData> memberDatas = data.getList("group_users");

                if (memberDatas != null) {
                    for (ResponseData entity : memberDatas) {
                        groupUserId = entity.getString("id");
                        member = new GroupMember(AppSession.getInstance().getOrgId(), groupUserId);
                        if (member.isHidden()) {
                            continue;
                        }
                        members.add(member);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(members);
            }
        } else {
            if (callback != null) {
                callback.onFailure(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private void handleSearchMembersResponse(ResultCallback<List<GroupMember>> callback, Response response, String requestId) {
        parseGroupUsers(response, callback);
    }

    /**
     * Calls the callback without a null check; updateGroupMemberCDLs returns before sending when
     * the callback is null, so it is always set here.
     */
    private static void handleUpdateDistributionResponse(final ResultCallback<Void> callback,
                                                         Response response,
                                                         String requestId) {
        Log.i(TAG, "updateGroupMemberCDLs: resp={}", response);
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onFailure(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Acts only while an id is held and clears it afterwards, so destroy followed by another
     * unsubscribe, or a new subscribe, sends no second unsubscribe for the same id.
     */
    private void unsubscribeTeams() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * name and lastName are sent only when non-empty, but first_name is always added, even when
     * null or empty. callback is used without a null check, so it must be non-null.
     */
    public void updateGroupMember2(String userId, String name, String firstName, String lastName, final ResultCallback<Void> callback) {
        Request req = new Request("UPDATE_GROUP_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(AppSession.getInstance().getOrgId());
        req.addParam("user_id", userId);

        if (!TextUtils.isEmpty(name)) {
            req.addParam("name", name);
        }

        req.addParam("first_name", firstName);

        if (!TextUtils.isEmpty(lastName)) {
            req.addParam("last_name", lastName);
        }

        Log.d(TAG, "updateGroupMember(), req={}", req);
        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String tag) {
                Log.d(TAG, "updateGroupMember(), response={}", response);

                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    callback.onSuccess(null);
                } else {
                    Log.d(TAG, "updateGroupMember failed, error response[{}] received", response);
                    callback.onFailure(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * The indices are sent under the "roles" key. With a null callback, nothing is sent at all.
     */
    public void updateGroupMemberCDLs(List<Integer> cdlIndices,
                                      String memberId,
                                      ResultCallback<Void> callback) {
        if (callback == null) {
            return;
        }
        String orgId = AppSession.getInstance().getOrgId();
        Request req = new Request("UPDATE_MEMBER_DISTRIBUTION_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(orgId);
        req.addParam("user_id", memberId);
        req.addParam("roles", cdlIndices);

        Log.d(TAG, "updateGroupMemberCDLs: req={}", req);
        binderSdk.sendRequest(req, (resp, tag) -> handleUpdateDistributionResponse(callback, resp, tag));
    }


    @Override
    public void destroy() {
        unsubscribeTeams();
    }

    @Override
    public void setListener(BinderInteractor.InteractorListener listener) {
        this.listener = listener;
    }

    /**
     * No org id is set on this request. Outcomes: a failed response goes to onFailure with its
     * error; success without data goes to onFailure(-1); data lacking either the group id or the
     * group user id goes to onSuccess(null); otherwise a member keyed by group id and group user
     * id is delivered.
     */
    @Override
    public void retrieveGroupMember2(String domain, String qrToken, final ResultCallback<GroupMember> callback) {
        Request req = new Request("QUERY_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionalParam("domain", domain);
        }
        req.addParam("token", qrToken);

        Log.d(TAG, "retrieveGroupMember(), req={}", req);
        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String tag) {
                if (!response.isSuccess()) {
                    Log.d(TAG, "retrieveGroupMember failed, error response[{}] received", response);
                    callback.onFailure(response.getErrorCode(), response.getErrorMessage());
                    return;
                }

                ResponseData data = response.getData();
                if (data == null) {
                    Log.d(TAG, "retrieveGroupMember failed, no date field in response[{}]", response);
                    callback.onFailure(-1, "no group member found");
                    return;
                }

                String groupId = data.getString("group_id");
                String groupUserId = data.getString("group_user_id");
                if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(groupUserId)) {
                    Log.d(TAG, "retrieveGroupMember success, no group member found", response);
                    callback.onSuccess(null);
                    return;
                }

                callback.onSuccess(new GroupMember(groupId, groupUserId));
            }
        });
    }


    /**
     * Throws before any request when email is null or empty. At most 200 matches are asked for,
     * and turning the response into a GroupMember is left to ApiCallbacks.fromResultCallback.
     */
    @Override
    public void checkEmailRegistered3(String email, final ResultCallback<GroupMember> callback) {
        if (StringUtils.isEmpty(email)) {
            throw new IllegalArgumentException("Email should not be empty!");
        }

        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(AppSession.getInstance().getOrgId());
        req.addParam("start", 0);
        req.addParam("limit", 200);
        req.addParam("email", email);

        Log.i(TAG, "checkEmailRegistered(), req={}", req);
        binderSdk.sendRequest(req, ApiCallbacks.fromResultCallback(callback));
    }

    /**
     * Order matters here. The old subscription is dropped and the cache cleared first, so teams
     * from an earlier subscription don't mix into the new results. The callback is then registered
     * under the new id, and that same id is used as the request id, which links the request's
     * response and later pushes to this callback.
     */
    @Override
    public void subscribePublicTeams(final ResultCallback<Collection<UserTeam>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        unsubscribeTeams();
        teamsById.clear();

        subscriptionId = UUID.randomUUID().toString();

        binderSdk.registerSubscription(subscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                handleTeamsUpdate(response);
            }

            @Override
            public void onResponse(Response response, String requestId) {
                handleRetrieveTeamsResponse(response, callback);
            }
        });

        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(subscriptionId);
        req.setSubscribe(true);
        req.setOrgId(AppSession.getInstance().getOrgId());
        req.addParam("property", "org_public_teams");
        Log.v(TAG, "subscribePublicTeam(), request={}", req);
        binderSdk.subscribe(req);
    }

    /**
     * A null team is reported as failure 406 and no request is sent. The search uses the team's
     * group id as its org id and Integer.MAX_VALUE as its limit, so all members are asked for in
     * one page.
     */
    @Override
    public void fetchTeamMembers2(final UserTeam userTeam,
                                 final ResultCallback<List<GroupMember>> callback) {
        if (userTeam == null) {
            Log.w(TAG, "fetchTeamMembers(), userTeam is null!");
            if (callback != null) {
                callback.onFailure(406, "userTeam is null");
            }
            return;
        }
        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(userTeam.getGroupId());
        req.addParam("start", 0);
        req.addParam("limit", Integer.MAX_VALUE);

        Log.d(TAG, "fetchTeamMembers(), req={}", req);
        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                handleTeamMembersResponse(userTeam, response, callback);
            }
        });
    }

    /**
     * userTeam must be non-null, since its group id is read without a check. The org id comes from
     * the SDK client here, not from AppSession.
     */
    @Override
    public void fetchSharedBinders2(final UserTeam userTeam, final ResultCallback<List<app.model2.UserBinder>> callback) {
        Request req = new Request("RETRIEVE_SHARED_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(binderSdk.getOrgId());
        req.addParam("team_id", userTeam.getGroupId());

        Log.d(TAG, "fetchSharedBinders(), request={}", req);
        binderSdk.sendRequest(req, ApiCallbacks.toSdkCallback(callback));
    }

    /**
     * A null callback means nothing is sent. A null or empty id list answers onSuccess with an
     * empty list and sends no request. orgId is captured before sending, so members are labelled
     * with the org that was current at call time even if the session changes before the reply.
     * Hidden members are kept.
     */
    @Override
    public void searchGroupMembers2(List<String> userIds, final ResultCallback<List<GroupMember>> callback) {
        if (callback == null) {
            return;
        }
        if (ListUtils.isEmpty(userIds)) {
            callback.onSuccess(Collections.emptyList());
            return;
        }
        final String orgId = AppSession.getInstance().getOrgId();

        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(orgId);
        req.addParam("user_ids", userIds);

        Log.d(TAG, "searchGroupMembers: req={}", req);
        binderSdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String logTag) {
                Log.i(TAG, "searchGroupMembers: resp={}", response);
                if (!response.isSuccess()) {
                    callback.onFailure(response.getErrorCode(), response.getErrorMessage());
                    return;
                }
                ResponseData data = response.getData();
                if (data == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", response);
                    callback.onSuccess(Collections.<GroupMember>emptyList());
                    return;
                }

                List<ResponseData> memberDatas = data.getList("group_users");
                if (ListUtils.isEmpty(memberDatas)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", response);
                    callback.onSuccess(Collections.<GroupMember>emptyList());
                    return;
                }
                // Sized to the entry count: three entries give three members, in response order.
                List<GroupMember> members = new ArrayList<>(memberDatas.size());
                for (ResponseData respEntity : memberDatas) {
                    String groupUserId = respEntity.getString("id");
                    members.add(new GroupMember(orgId, groupUserId));
                }
                callback.onSuccess(members);
            }
        });
    }

    /**
     * Returns early when the session has no org id. A null keyword is sent as an empty string, and
     * the search is recursive only when no group is given.
     */
    @Override
    public void searchGroupMembersByKeyword(OrgGroup bizGroup, String keyword, int start, int limit, final ResultCallback<List<GroupMember>> callback) {
        if (checkOrgIdIfEmpty(callback)) {
            return;
        }

        Request req = buildSearchRequest(bizGroup, start, limit, bizGroup == null);
        req.addParam("keyword", keyword == null ? "" : keyword);
        Log.d(TAG, "searchGroupMembers(), req={}", req);
        binderSdk.sendRequest(req, (response, tag) -> handleSearchMembersResponse(callback, response, tag));
    }

    /**
     * Throws before any request when phoneNumber is null or empty; otherwise works like
     * checkEmailRegistered3, with the phone number as the search field.
     */
    @Override
    public void checkPhoneNumberRegistered3(String phoneNumber, final ResultCallback<GroupMember> callback) {
        if (StringUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Phone number should not be empty!");
        }

        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(AppSession.getInstance().getOrgId());
        req.addParam("start", 0);
        req.addParam("limit", 200);
        req.addParam("phone_number", phoneNumber);
        Log.i(TAG, "checkPhoneNumberRegistered(), req={}", req);

        binderSdk.sendRequest(req, ApiCallbacks.fromResultCallback(callback));
    }


    /**
     * Unlike the email and phone lookups, userId is not checked, so a null or empty id is sent as
     * given.
     */
    public void queryBizGroupMemberByUserId2(String userId, final ResultCallback<GroupMember> callback) {
        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(AppSession.getInstance().getOrgId());
        req.addParam("start", 0);
        req.addParam("limit", 200);
        req.addParam("user_id", userId);
        Log.i(TAG, "queryBizGroupMemberByUserId(), req={}", req);
        binderSdk.sendRequest(req, ApiCallbacks.fromResultCallback(callback));
    }
}
