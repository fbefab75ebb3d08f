/*
 * Wraps a team or group record held by BaseObject and exposes its properties, reading most of them
 * through the inherited getters and the avatar and member list through requests sent on
 * serviceClient. The useCache flag decides whether group name, id, member count and avatar flag
 * stay in fields after the first non-empty read or are read afresh on every call. Several public
 * names (getName, getTeamId, getType, getTeamType, getMembers, isClientGroup) only forward to the
 * group accessors, so a change to a group accessor changes them too. Calling setTeamId first makes
 * the given id stand in for the stored group id.
 */
package app.model2;

import app.callbacks.InitialsCallback;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.client.SdkClient;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class UserTeam extends BaseObject {
    private static final String TAG = "UserTeam";
    /**
     * When false, every cached getter reads its property again on each call; when true, a stored
     * value is reused until it is empty, zero or null.
     */
    private boolean useCache = false;
    private String groupName = null;
    private int memberCount = 0;
    private String groupId = null;
    private String groupAvatar = null;
    /**
     * Boxed so that null can mark a value not yet read; groupType, once set, is reused whatever
     * useCache says.
     */
    private Boolean hasAvatar = null;
    private Integer groupType = null;

    public UserTeam() {
    }

    public UserTeam(String userId, String teamId) {
        super(userId, teamId);
    }

    /** A team of the org: object = the org, item = the team. */
    public void setOrgId(String orgId) {
        setObjectId(orgId);
    }

    /** Who holds the team: the org (an org team) or the user (a personal one). */
    public String getOwnerId() {
        return getObjectId();
    }

    /** The team's board. */
    public Board getBinder() {
        String boardId = super.getString("board_id");
        // An empty or missing board_id gives null rather than a Board with an empty id.
        return TextUtils.isEmpty(boardId) ? null : new Board(boardId);
    }

    /** The kind of group: 20 for a group, otherwise a team. */
    public int getKind() {
        return super.getInt("kind");
    }

    public String getTeamId() {
        return getGroupId();
    }

    /** A group (kind 20) rather than a team of members. */
    public boolean isGroupTeam() {
        return getKind() == 20;
    }

    /** A team known only by its id (kept as the cached group id). */
    public void setTeamId(String teamId) {
        // Turning useCache on is what keeps this id: with it off, the next getGroupId call would
        // overwrite it with the stored group_id. An empty teamId is also replaced by that read.
        this.groupId = teamId;
        this.useCache = true;
    }

    public String getName() {
        return getGroupName();
    }

    public int getType() {
        return getGroupType();
    }

    public int getTeamType() {
        return getGroupType();
    }

    public List<OrgUser> getMembers() {
        return getMembers3();
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public String getGroupAvatar() {
        // Without a client no property can be read, so null is returned instead of calling through
        // a null reference.
        if (serviceClient == null) {
            return null;
        }
        final String id = getGroupId();
        // Offline, the value goes into the attributes map, and the containsKey check makes the
        // first result stick, even a null one, so later calls skip the client.
        if (offline) {
            if (attributes.containsKey("group_avatar")) {
                return (String) attributes.get("group_avatar");
            }
            String value = serviceClient.getProperty(id, "", "group_avatar");
            attributes.put("group_avatar", value);
            return value;
        }
        // With useCache on, this returns the last value read, and reads again while it is empty.
        if (TextUtils.isEmpty(groupAvatar) || !useCache) {
            groupAvatar = serviceClient.getProperty(id, "", "group_avatar");
        }
        return groupAvatar;
    }

    /**
     * Asks the client for this group's group_avatar property under a fresh random request id, and
     * the InitialsCallback built from the property name and the caller's callback handles the
     * answer. A null client reports code 500 to the callback and sends nothing.
     */
    public void fetchGroupAvatar(final Callback callback) {
        if (serviceClient == null) {
            if (callback != null) {
                callback.onError(null, 500, "invalid sdk object");
            }
            return;
        }
        String requestId = UUID.randomUUID().toString();
        Request request = new Request("RETRIEVE_PROPERTY");
        request.setRequestId(requestId);
        request.setObjectId(getGroupId());
        request.addParameter("properties", Collections.singletonList("group_avatar"));
        // A response is requested only when there is a callback to receive it.
        if (callback != null) {
            request.setRequireResponse(true);
        }
        serviceClient.sendRequest(request, new InitialsCallback("group_avatar", callback) {
            @Override
            public void onResponse(Response response, String requestId) {
                super.onResponse(response, requestId);
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserTeam userTeam = (UserTeam) o;
        // Two objects match when both name and id agree, or else when their group ids agree;
        // otherwise BaseObject's equality decides.
        if (Objects.equals(getName(), userTeam.getName()) && Objects.equals(getId(), userTeam.getId())) {
            return true;
        }
        if (Objects.equals(getGroupId(), userTeam.getGroupId())) {
            return true;
        }
        return super.equals(o);
    }

    public String getDescription() {
        return super.getString("group_description");
    }

    public int getMemberCount() {
        // Zero doubles as "not read yet", so a team whose count really is 0 is read again on every
        // call, even with useCache on.
        if (memberCount == 0 || !useCache) {
            memberCount = (int) super.getLong("group_members_count");
        }
        return memberCount;
    }

    /**
     * Sends a RETRIEVE_LIST request for this group's group_users property and returns a list that
     * the response handler fills with one OrgUser per returned entry, carrying that entry's id and
     * this team's group id.
     */
    public List<OrgUser> getMembers3() {
        final List<OrgUser> users = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(getGroupId());
        request.addParameter("property", "group_users");
        Log.i(TAG, "getMembers(), request={}", request);
        serviceClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                // A failed request adds nothing to the list, and so does a response with no
                // group_users list.
                if (response.getStatus() != Response.ResponseStatus.SUCCESS) {
                    return;
                }
                ResponseData data = response.getData();
                List<ResponseData> dataList = data.getList("group_users");
                if (dataList != null) {
                    for (ResponseData obj : dataList) {
                        String id = obj.getString("id");
                        OrgUser collaborator = new OrgUser();
                        collaborator.setUserId(id);
                        collaborator.setGroupId(UserTeam.this.getGroupId());
                        users.add(collaborator);
                    }
                }
            }
        });
        // The caller receives the same list object that the handler adds to.
        return users;
    }

    public String getGroupName() {
        // For example, with useCache on, a first call that finds "Sales" stores it, and later
        // calls return "Sales" without reading group_name again; an empty name is read again each
        // time.
        if (TextUtils.isEmpty(groupName) || !useCache) {
            groupName = super.getString("group_name");
        }
        return groupName;
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public String getGroupId() {
        // getTeamId, getUniqueKey, equals and both requests above all use this value, so its cache
        // rule affects every one of them.
        if (TextUtils.isEmpty(groupId) || !useCache) {
            groupId = super.getString("group_id");
        }
        return groupId;
    }

    public int getGroupType() {
        // Read once and kept even when useCache is off, so the id check happens only on this first
        // call.
        if (groupType == null) {
            // Objects without an id carry the type under "type", others under "group_type"
            if (TextUtils.isEmpty(getId())) {
                groupType = super.getInt("type");
            } else {
                groupType = super.getInt("group_type");
            }
        }
        return groupType;
    }

    public boolean hasGroupAvatar() {
        // With useCache off, the flag is read again on every call.
        if (hasAvatar == null || !useCache) {
            hasAvatar = getBoolean("group_has_avatar");
        }
        return hasAvatar;
    }

    public boolean isAcdTeam() {
        return super.getBoolean("is_acd_team");
    }

    public boolean isAcdType() {
        // Type 20 is the same value isClientTeam checks, so both answer alike for the same object.
        int type = getGroupType();
        return type == 20;
    }

    /** A client team (group type 20, listed when client groups are enabled). */
    public boolean isClientTeam() {
        return getGroupType() == 20;
    }

    public boolean isClientGroup() {
        return isClientTeam();
    }

    /** A team with restricted access. */
    public boolean isRestricted() {
        return super.getBoolean("is_restricted");
    }

    /** The team is shared with another team. */
    public boolean isSharedWithTeam() {
        return super.getBoolean("is_shared_with_team");
    }

    public boolean isUseCache() {
        return useCache;
    }

    public boolean isSrTeam() {
        return super.getBoolean("is_sr_team");
    }

    /** The key a team is told apart by in a mixed list: its group id. */
    public String getUniqueKey() {
        return getGroupId();
    }
}
