/*
 * Wraps one board (binder) as a view over properties stored under its id and context, reading each
 * value by key through the BaseObject getters on every call. Member, workflow and other child
 * lists are rebuilt from id lists held in those properties. BoardUser and Workflow wrappers are
 * kept in per-board maps, so repeat calls hand back the same instances. Single wrappers such as
 * the owner, self member or last feed are rebuilt only when the stored id changes. Tag lookups and
 * single-member lookups send a request through serviceClient and return what the callback added
 * before sendRequest returned. Banner and cover updates go through requestResource with an id that
 * marks a request in flight.
 */
package app.model2;

import app.client.SdkClient;
import app.callbacks.InitialsCallback;
import app.interactor.MyProfileInteractorImpl;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.util3.ListUtils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class Board extends BaseObject {

    /**
     * BoardUser wrappers by member id, filled by getUsersFiltered; reusing them keeps per-instance
     * state, such as BoardUser's cached latest time, across calls. Entries are only ever added
     * here, so ids that leave the users list stay cached.
     */
    private Map<String, BoardUser> boardUsersCache = new HashMap<>();
    /**
     * Request id of the cover update in flight; while non-empty, updateCover starts no other
     * request.
     */
    private String coverId;
    /**
     * Request id of the banner update in flight; while non-empty, updateBanner starts no other
     * request.
     */
    private String bannerId;
    /**
     * Last wrapper handed out by getLastFeed, kept while the last_feed id stays the same.
     */
    private Feed lastFeed;
    /**
     * Held by getSelfMember; set to null whenever the self_member property is empty.
     */
    private BoardUser selfMember;
    /**
     * Held by getSelfBoardUser; set to null whenever the self_board_user property is empty.
     */
    private BoardUser selfBoardUser;
    /**
     * Held by getOwner for a stored owner id; the transaction user getOwner falls back to is
     * returned without being kept here.
     */
    private BoardUser ownerUser;
    /**
     * Workflow wrappers by id, filled by getWorkflows and never cleared here.
     */
    private Map<String, Workflow> workflowsCache = new HashMap<>();
    /**
     * Held by getUserBoard while the user_board id matches its id.
     */
    private UserBinder userBoard;
    private String transactionId;

    public Board() {
    }

    public Board(String id) {
        super(id);
    }

    /** A board has no item: the board id set is its id too. */
    @Override
    public void setBoardId(String boardId) {
        super.setBoardId(boardId);
        setId(boardId);
    }

    /**
     * Deleted members who are not current members, last stored id first, each id listed once (see
     * filterDeletedUsers).
     */
    public List<BoardUser> getDeletedUsers() {
        return filterDeletedUsers(true);
    }

    public boolean isConversation() {
        return super.getBoolean("isconversation");
    }

    /**
     * Members of access type 300 that are not group entries, since isAccessTypeThreeHundred
     * returns false for groups. getUsers builds a new list on each call, so removing through the
     * iterator leaves boardUsersCache untouched; the BoardUser objects themselves are the cached
     * ones.
     */
    public List<BoardUser> getTransactionUsers() {
        List<BoardUser> transactionUsers = getUsers();
        for(Iterator<BoardUser> iterator = transactionUsers.iterator();
            iterator.hasNext();) {
            if(!iterator.next().isAccessTypeThreeHundred()) {
                iterator.remove();
            }
        }
        return transactionUsers;
    }

    public boolean isDefault() {
        return super.getBoolean("is_default");
    }

    /**
     * Deleted users as getDeletedUsers gives them, narrowed to those isDisplayable accepts; the
     * order is kept.
     */
    public List<BoardUser> getDeletedUsersWithCover() {
        List<BoardUser> users = getDeletedUsers();
        for(Iterator<BoardUser> iterator = users.iterator();
            iterator.hasNext();) {
            if(!iterator.next().isDisplayable()) {
                iterator.remove();
            }
        }
        return users;
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public String getDescription() {
        return super.getString("description");
    }

    public boolean isInactive() {
        return getBoolean("is_inactive");
    }

    public String getEmailAddress() {
        return super.getString("email_address");
    }

    public boolean isInbox() {
        return super.getBoolean("is_inbox");
    }

    public long getInactiveTime() {
        return getLong("inactive_time");
    }

    public boolean isLocal() {
        return super.getBoolean("is_local");
    }

    public String getInviteCode() {
        return getString("invite_code");
    }

    /**
     * Fetches the tags through getTags, which sends one request per call, and needs both the exact
     * key and the value "1"; any other value, no matching tag or an empty tag list give false.
     */
    public boolean hasHideRecordingControl() {
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem tag : tags) {
                if (tag != null) {
                    if ("API_sdk_hide_recording_ctrl".equals(tag.getKey())
                            && tag.getValue().equals("1")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the held wrapper while its id matches last_feed, otherwise a new one bound to this
     * board's context. With no last_feed id it returns a fresh Feed without id or context on each
     * call, never null.
     */
    public Feed getLastFeed() {
        String id = super.getString("last_feed");
        if (!TextUtils.isEmpty(id)) {
            if(lastFeed == null || !Objects.equals(lastFeed.getId(), id)) {
                lastFeed = new Feed();
                lastFeed.setId(id);
                lastFeed.setContext(context);
            }
        } else {
            lastFeed = new Feed();
        }
        return lastFeed;
    }

    public boolean isPasswordRequired() {
        return isPasswordProtectedFlag() || isPasswordProtected();
    }

    /**
     * Treats the last id in the workflows list as the latest; null when the list is empty.
     * Example: ids [a, b, c] give the cached wrapper for c.
     */
    public Workflow getLatestWorkflow() {
        List<Workflow> workflows = getWorkflows();
        if (!workflows.isEmpty()) {
            return workflows.get(workflows.size() - 1);
        }
        return null;
    }

    public boolean isOwnerDelegateEnabled() {
        return super.getBoolean("is_owner_delegate_enabled");
    }

    public String getPassword() {
        return getString("password");
    }

    public boolean isPasswordProtected() {
        return getBoolean("is_password_protected");
    }

    /**
     * Builds new SessionRoster wrappers, bound to serviceClient and this board's context, on every
     * call; nothing is cached, so instances differ between calls.
     */
    public List<SessionRoster> getRosters() {
        ArrayList<String> ids = getStringList("rosters");
        if (ListUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        List<SessionRoster> roster = new ArrayList<>(ids.size());
        for (String id : ids) {
            roster.add(new SessionRoster(serviceClient, context, id));
        }
        return roster;
    }

    public boolean isPasswordProtectedFlag() {
        return getBoolean("is_password_protected");
    }

    public boolean isPersonalRoom() {
        return super.getBoolean("is_personal_room");
    }

    /**
     * Sends a QUERY_BOARD_USER request with a random request id and returns the member the
     * callback added by the time sendRequest returned. The result is null for an empty id, a
     * failed response, missing data or an empty item_id. The member is built from the response's
     * item_id, not from the id passed in.
     */
    public BoardUser findBoardUser(String id) {
        if(TextUtils.isEmpty(id)) {
            return null;
        }
        // A one-slot list the lambda can add to, since a captured local variable cannot be
        // reassigned inside it.
        final List<BoardUser> users = new ArrayList<>(1);
        Request request =new Request("QUERY_BOARD_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(context);
        request.addParam("user_id", id);
        serviceClient.sendRequest(request, (response, data) ->
                addUserFromResponse(users, response, data));
        return users.isEmpty() ? null : users.get(0);
    }

    public boolean isPrivate() {
        return super.getBoolean("is_private");
    }

    /** Transactions (actions) can be created in the board. */
    public boolean isTransactionEnabled() {
        return super.getBoolean("is_transaction_enabled");
    }

    /** The members who are not active (deactivated, disabled or deleted). */
    public List<BoardUser> getInactiveUsers() {
        List<BoardUser> inactive = new ArrayList<>();
        for (BoardUser user : getUsers()) {
            if (!user.isActive()) {
                inactive.add(user);
            }
        }
        return inactive;
    }

    public Workflow getWorkflow() {
        return getLatestWorkflow();
    }

    public BoardUser getMember(String id) {
        return findBoardUser(id);
    }

    public boolean isRelation() {
        return getBoolean("is_relation");
    }

    /**
     * Narrows the stored long to int; values above Integer.MAX_VALUE wrap around.
     */
    public int getMembersCount() {
        return (int) super.getLong("members_count");
    }

    public boolean isSr() {
        return getBoolean("is_sr");
    }

    public List<BoardUser> getUsers() {
        return getUsersFiltered(false);
    }

    public boolean isSubscription() {
        return getBoolean("is_subscription");
    }

    /**
     * Builds a new list from the ids in users, in stored order, reusing wrappers from
     * boardUsersCache and creating any that are missing. With filter true, members of role type
     * 100 are left out of the result. Example: ids [u1, u2] where u2 has role type 100 give [u1]
     * when filtered and [u1, u2] otherwise. A missing or empty list gives a new empty list.
     */
    public List<BoardUser> getUsersFiltered(boolean filter) {
        ArrayList<String> list = getStringList("users");
        if (ListUtils.isEmpty(list)) {
            return new ArrayList<>();
        }

        List<BoardUser> boardUsers = new ArrayList<>(list.size());

        for (String id : list) {
            BoardUser boardUser = boardUsersCache.get(id);
            if (boardUser == null) {
                boardUser = new BoardUser(context, id);
                boardUsersCache.put(id, boardUser);
            }
            // The role is checked only after caching, so a skipped member's wrapper is still
            // created once and reused by later unfiltered calls.
            if (filter && boardUser.getRoleType() == 100) {
                continue;
            }
            boardUsers.add(boardUser);
        }
        return boardUsers;
    }

    public boolean isTemp() {
        return getBoolean("istemp");
    }

    /**
     * Returns the held wrapper while self_board_user matches its id, else a new one bound to this
     * context. An empty property returns null and drops the held wrapper.
     */
    public BoardUser getSelfBoardUser() {
        String id = super.getString("self_board_user");
        if (!TextUtils.isEmpty(id)) {
            if (selfBoardUser == null || !Objects.equals(selfBoardUser.getId(), id)) {
                selfBoardUser = new BoardUser();
                selfBoardUser.setId(id);
                selfBoardUser.setContext(context);
            }
        } else {
            selfBoardUser = null;
        }
        return selfBoardUser;
    }

    public boolean hasAccessPrefix() {
        return getContext().startsWith("access_");
    }

    /**
     * Same scheme as getSelfBoardUser, for the self_member property and the selfMember field.
     */
    public BoardUser getSelfMember() {
        String id = super.getString("self_member");
        if (!TextUtils.isEmpty(id)) {
            if (selfMember == null || !Objects.equals(selfMember.getId(), id)) {
                selfMember = new BoardUser();
                selfMember.setId(id);
                selfMember.setContext(context);
            }
        } else {
            selfMember = null;
        }
        return selfMember;
    }

    public boolean isTransaction() {
        return super.getBoolean("is_transaction");
    }

    /** The transaction this board object stands for (a form's holder sets it). */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public int getBinderType() {
        return super.getInt("type");
    }

    /** A name given to this object by the app (ProjectViewModel); null: the stored one. */
    private String localName;

    /**
     * The name set through setName wins over the stored one; setName(null) goes back to the stored
     * name.
     */
    public String getName() {
        return localName != null ? localName : super.getString("name");
    }

    public void setName(String name) {
        this.localName = name;
    }

    public boolean isTypeOne() {
        return getInt("type") == 100;
    }

    public String getOriginalSessionKey() {
        return super.getString("original_session_key");
    }

    public boolean isTypeTwoHundred() {
        return getInt("type") == 200;
    }

    /**
     * With an owner id, returns the held wrapper, rebuilt when the id changes. Without one, sorts
     * the transaction users newest updated time first and returns the first of them. With no
     * transaction users it returns an empty BoardUser. Example: transaction users updated at 5 and
     * 9 give the one at 9.
     */
    public BoardUser getOwner() {
        String id = super.getString("owner");

        if (!TextUtils.isEmpty(id)) {
            if (ownerUser == null || !Objects.equals(ownerUser.getId(), id)) {
                ownerUser = new BoardUser();
                ownerUser.setId(id);
                ownerUser.setContext(context);
            }
        } else {
            List<BoardUser> list = getTransactionUsers();
            if (list.isEmpty()) {
                ownerUser = new BoardUser();
            } else {
                Collections.sort(list, (v1,v2)->compareByUpdatedTime(v1,v2));
                return list.get(0);
            }
        }
        return ownerUser;
    }

    public int getPendingDelegateFeedCount() {
        return (int) super.getLong("pending_delegate_feed_count");
    }

    public int getPinEditorType() {
        return getInt("pin_editor_type");
    }

    /**
     * An empty result is Collections.emptyList(), which cannot be changed, unlike the new lists
     * the other list getters return. Non-empty results are new wrappers on each call.
     */
    public List<BoardProperty> getProperties() {
        ArrayList<String> ids = getStringList("properties");
        if (ListUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        List<BoardProperty> list = new ArrayList<>(ids.size());
        for (String id : ids) {
            list.add(new BoardProperty(context, id));
        }
        return list;
    }

    /**
     * Unlike getDeletedUsers, keeps stored order, neither skips current members nor duplicates,
     * and keeps only non-group users of access type 300. It builds new wrappers rather than using
     * boardUsersCache.
     */
    public List<BoardUser> getDeletedTransactionUsers() {
        List<BoardUser> users = new ArrayList<>();
        ArrayList<String> list = getStringList("deleted_users");
        if (!ListUtils.isEmpty(list)) {
            for (String id : list) {
                BoardUser user = new BoardUser(context, id);
                if (user.isAccessTypeThreeHundred()) {
                    users.add(user);
                }
            }
        }
        return users;
    }

    /**
     * Reports a stored status of 60 as 40; every other value passes through unchanged.
     */
    public long getAcdSrStatus() {
        long status = getLong("acd_sr_status");
        if (status == 60) {
            return 40;
        }
        return status;
    }

    /**
     * Each session wrapper gets the organization's session context from the
     * MyProfileInteractorImpl singleton rather than this board's context.
     */
    public List<UserBinder> getSessions() {
        ArrayList<String> ids = super.getStringList("sessions");
        if (ListUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        // Read once before the loop, and only when there are session ids, so all sessions share
        // one context.
        String id = MyProfileInteractorImpl.getInstance().getOrganization().getSessionContext();
        List<UserBinder> cells = new ArrayList<>(ids.size());
        for (String sessionId : ids) {
            cells.add(new UserBinder(id, sessionId));
        }
        return cells;
    }

    public int getSocialType() {
        return getInt("social_type");
    }

    /**
     * Sends a RETRIEVE_LIST request for the tags property and returns the list the callback filled
     * by the time sendRequest returned. Each item gets only the tag's id and this board's context;
     * key and value are read through the item later. A failed response, missing data or a missing
     * tags list leave the result empty.
     */
    public List<KeyValueItem> getTags() {
        // Final so the anonymous callback can add to it.
        final List<KeyValueItem> list = new ArrayList<>();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(context);
        request.addParam("property", "tags");

        serviceClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String data) {
                if (response.isSuccess()) {
                    ResponseData info = response.getData();
                    if (info == null) {
                        return;
                    }
                    List<ResponseData> tags = info.getList("tags");
                    if (tags == null) {
                        return;
                    }
                    String id;
                    for (ResponseData d : tags) {
                        KeyValueItem item = new KeyValueItem();
                        id = d.getString("id");
                        item.setId(id);
                        item.setContext(context);
                        list.add(item);
                    }
                }
            }
        });
        return list;
    }

    /**
     * Team entries are new BoardUser wrappers per call, not taken from boardUsersCache.
     */
    public List<BoardUser> getTeams() {
        ArrayList<String> ids = getStringList("teams");
        if (ListUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        List<BoardUser> teams = new ArrayList<>(ids.size());
        for (String teamId : ids) {
            teams.add(new BoardUser(context, teamId));
        }
        return teams;
    }

    public String getCoverPath() {
        return super.getString("cover_path");
    }

    public long getArchiveAfter() {
        return getLong("archive_after");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public long getTotalSize() {
        return super.getLong("total_size");
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    /** The recording kind ("none", "local", "cloud") the meet was scheduled with on its outside service. */
    public String getVendorAutoRecordType() {
        return super.getString("vendor_recording_type");
    }

    /**
     * Bound to serviceClient.getUserObjectId() as its context, not to this board's context, and
     * held while the user_board id matches. An empty id yields a new empty UserBinder on each
     * call.
     */
    public UserBinder getUserBoard() {
        String id = super.getString("user_board");
        if (!TextUtils.isEmpty(id)) {
            if (userBoard == null || !Objects.equals(userBoard.getId(), id)) {
                userBoard = new UserBinder();
                userBoard.setId(id);
                userBoard.setContext(serviceClient.getUserObjectId());
            }
        } else {
            userBoard = new UserBinder();
        }
        return userBoard;
    }

    /**
     * Returns the value of the first tag keyed vendor_recording_type, whatever string it holds;
     * "none" only when no such tag exists. getVendorAutoRecordType reads a stored property instead
     * of the tags.
     */
    public String getVendorRecordingType() {
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem tag : tags) {
                if (tag != null) {
                    if ("vendor_recording_type".equals(tag.getKey())) {
                        return tag.getValue();
                    }
                }
            }
        }
        return "none";
    }

    /**
     * Same caching as getUsersFiltered, over workflowsCache and without a filter; the order
     * follows the stored ids, which getLatestWorkflow relies on.
     */
    public List<Workflow> getWorkflows() {
        ArrayList<String> ids = super.getStringList("workflows");
        if (ListUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }

        List<Workflow> flows = new ArrayList<>(ids.size());
        for (String id : ids) {
            Workflow w = workflowsCache.get(id);
            if (w == null) {
                w = new Workflow(context, id);
                workflowsCache.put(id, w);
            }
            flows.add(w);
        }
        return flows;
    }

    public String getWorkspaceId() {
        return getString("workspace_id");
    }

    public boolean hasBanner() {
        return super.getBoolean("has_banner");
    }


    public boolean hasCover() {
        return getBoolean("has_cover");
    }

    public boolean hasFile() {
        return getBoolean("has_file");
    }

    /**
     * Starts a request only when no banner request is in flight. bannerId is set to a new UUID
     * before the request and cleared when a completed response arrives. A call while one is
     * pending does nothing, and its callback is never called. A response that is not completed
     * leaves bannerId set.
     */
    public void updateBanner(Callback callback) {
        if (TextUtils.isEmpty(bannerId)) {
            bannerId = UUID.randomUUID().toString();
            super.requestResource("banner_path", bannerId, new InitialsCallback("banner_path", callback) {
                @Override
                public void onResponse(Response response, String data) {
                    // The InitialsCallback handling runs first, then the in-flight guard is
                    // released.
                    super.onResponse(response, data);
                    if (response.isCompleted()) {
                        bannerId = null;
                    }
                }
            });
        }
    }

    /**
     * Same tag scan as hasHideRecordingControl, for the API_host_video_on key.
     */
    public boolean hasVideoOn() {
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem tag : tags) {
                if (tag != null) {
                    if ("API_host_video_on".equals(tag.getKey())
                            && tag.getValue().equals("1")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same in-flight guard as updateBanner, through coverId and the cover_path resource.
     */
    public void updateCover(Callback callback) {
        if (TextUtils.isEmpty(coverId)) {
            coverId = UUID.randomUUID().toString();
            super.requestResource("cover_path", coverId, new InitialsCallback("cover_path", callback) {
                @Override
                public void onResponse(Response response, String data) {
                    super.onResponse(response, data);
                    if (response.isCompleted()) {
                        coverId = null;
                    }
                }
            });
        }
    }

    /**
     * Same tag scan as hasHideRecordingControl, for the API_mute_participants_upon_entry key.
     */
    public boolean hasMuteOnEntry() {
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem tag : tags) {
                if (tag != null) {
                    if ("API_mute_participants_upon_entry".equals(tag.getKey())
                            && tag.getValue().equals("1")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the value as an int and widens it to long.
     */
    public long getRoutingChannel() {
        return getInt("routing_channel");
    }

    /**
     * Same tag scan as hasHideRecordingControl, for the API_participant_video_on key.
     */
    public boolean hasParticipantVideoOn() {
        List<KeyValueItem> tags = getTags();
        if (tags != null) {
            for (KeyValueItem tag : tags) {
                if (tag != null) {
                    if ("API_participant_video_on".equals(tag.getKey())
                            && tag.getValue().equals("1")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    public boolean isAcd() {
        return getBoolean("is_acd");
    }

    public int getAssignToMeTodoCount() {
        return (int) super.getLong("assign_to_me_todo_count");
    }

    public boolean isAnonymousBoard() {
        return super.getBoolean("is_anonymous_board");
    }

    public String getBoardId() {
        return super.getString("id");
    }

    /** The signed-in user may invite members: the binder is neither read-only nor view-only. */
    public boolean canInviteMembers() {
        return !isReadOnly() && !isViewOnly();
    }

    public boolean isReadOnly() {
        return false;
    }


    public String getClientUuid() {
        return getString("client_uuid");
    }

    public boolean isContentLibrary() {
        return getBoolean("is_content_library");
    }

    /**
     * Sorts newest first: comparing second to first reverses the natural order, so updated times 5
     * and 9 come out as 9, 5.
     */
    private static int compareByUpdatedTime(BoardUser first, BoardUser second) {
        return Long.compare(second.getUpdatedTime(), first.getUpdatedTime());
    }

    /**
     * Walks deleted_users from the end, so the last stored id comes first. Ids still among the
     * current members are left out; with skipDuplicates, ids already taken are skipped too.
     * Example: stored [a, b, a] with b still a member gives [a] when skipping and [a, a]
     * otherwise.
     */
    private List<BoardUser> filterDeletedUsers(boolean skipDuplicates) {
        List<BoardUser> users = new ArrayList<>();
        ArrayList<String> list = getStringList("deleted_users");
        if (!ListUtils.isEmpty(list)) {
            // Current members are fetched once before the loop. contains goes through
            // BoardUser.equals, which matches group entries by group id, placeholders by their
            // name, and otherwise falls back to the inherited equality.
            List<BoardUser> host = getUsers();
            Collections.reverse(list);
            for (String id : list) {
                BoardUser user = new BoardUser(context, id);
                if (host.contains(user) || (users.contains(user) && skipDuplicates)) {
                    continue;
                }
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Callback body for findBoardUser: adds one BoardUser for the response's item_id, bound to
     * this board's context. A failed response, missing data or an empty item_id leave users
     * unchanged.
     */
    private void addUserFromResponse(List<BoardUser> users, final Response response, String data) {

        if (!response.isSuccess()) {
            return;
        }
        ResponseData responseData = response.getData();
        if (responseData == null) {
            return;
        }
        String itemId = responseData.getString("item_id");
        if (TextUtils.isEmpty(itemId)) {
            return;
        }
        users.add(new BoardUser(context, itemId));
    }

    /** The other member of a 1:1 board (the first member who is not the signed-in user); null if none. */
    public BoardUser getBoardUser() {
        List<BoardUser> users = getUsers();
        if (users != null) {
            for (BoardUser user : users) {
                if (!user.isMyself()) {
                    return user;
                }
            }
        }
        return null;
    }

    public UserBinder getUserBinder() {
        return getUserBoard();
    }

    /** The board runs a flow (it holds at least one workflow). */
    public boolean isWorkflow() {
        return !getWorkflows().isEmpty();
    }

    public String getMeetKey() {
        return getString("meet_key");
    }

    public boolean isRecurringMeet() {
        return getBoolean("is_recurring_meet");
    }

    /** One occurrence of a recurring meet, changed on its own (an exception of the series). */
    public boolean isSingleOccurrence() {
        return getBoolean("is_exception_meet");
    }

    public String getExdate() {
        return getString("exdate");
    }

    /** The dial-in text of the board's meeting. */
    public String getCallInInfo() {
        return getString("call_in_info");
    }

    /** Bound to a social channel, as BinderUtil.isChannelBound. */
    public boolean isChannel() {
        return getSocialType() != 0;
    }

    public int getPinCount() {
        return getInt("pin_count");
    }

    public int getRsvpStatus() {
        return getInt("rsvp_status");
    }

    public int getVendorServiceType() {
        return getInt("vendor_service_type");
    }

    public String getVendorJoinMeetUrl() {
        return getString("vendor_join_meet_url");
    }

    public String getVendorStartMeetUrl() {
        return getString("vendor_start_meet_url");
    }

    public boolean isExternalMeet() {
        return getBoolean("is_external_meet");
    }

    public String getMeetOriginalBoardId() {
        return getString("meet_original_board_id");
    }

    public long getMeetStartTime() {
        return getLong("meet_start_time");
    }

    public long getLastModifiedTime() {
        return getLong("last_modified_time");
    }

    public boolean isArchived() {
        return getBoolean("is_archive");
    }

    public boolean isTemporary() {
        return isTemp();
    }

    public boolean isTempBoard() {
        return isTemp();
    }

    public boolean isViewOnly() {
        return isReadOnly();
    }

    public boolean isTemplate() {
        return getBoolean("is_template");
    }

    /** The board was made from a flow template. */
    public boolean isFromTemplate() {
        return getBoolean("is_from_template");
    }

    public Workflow getLastWorkflow() {
        return getLatestWorkflow();
    }

    public List<BoardUser> getDeletedMembers() {
        return getDeletedUsers();
    }

    public boolean isDefaultBinder() {
        return isDefault();
    }

    /** The board is a flow board (it runs a workflow). */
    public boolean isWorkflowBinder() {
        return isWorkflow();
    }

    /** The board's members (mention and user pickers list them). */
    public List<BoardUser> getMembers() {
        return getUsers();
    }

    /** The board's members; filter leaves out the users of role type 100 (see getUsersFiltered). */
    public List<BoardUser> getMembers(boolean filter) {
        return getUsersFiltered(filter);
    }

    /** The id of the board's share link; empty while it has none. */
    public String getShareLinkId() {
        return getString("share_link_id");
    }

    /** Which deleted members the board still lists (see BinderShareViewModel): one mode each. */
    public boolean isParticipantMode() {
        return getBoolean("is_participant_mode");
    }

    public boolean isGroupMode() {
        return getBoolean("is_group_mode");
    }

    public boolean isOrgMode() {
        return getBoolean("is_org_mode");
    }

    public boolean isOneToOneMode() {
        return getBoolean("is_one_to_one_mode");
    }

    /** The current user's membership of this board. */
    public BoardUser getMyself() {
        return getSelfBoardUser();
    }

    /** A conversation that is still open: not archived nor inactive. */
    public boolean isOpen() {
        return !isArchived() && !isInactive();
    }

    /** The board's channel keeps office hours. */
    public boolean hasOfficeHours() {
        return getBoolean("has_office_hours");
    }

    public long getChannelType() {
        return getLong("channel_type");
    }

    public int getCategory() {
        return getInt("category");
    }

    // ---- asked by the page viewer ----

    /** The binder of a meeting. */
    public boolean isMeetBinder() {
        return getBoolean("is_meet");
    }

    /** Signing here is done on the device (the signature pictures are kept in the app's data dir). */
    public boolean isLocalSignEnabled() {
        return getBoolean("is_local_sign_enabled");
    }

    /** How the board's office hours run (MepClientInternal.isAlwaysOpen tells the always-open one). */
    public long getOfficeType() {
        return getLong("office_type");
    }

    /** Members may only comment on the files here. */
    public boolean isCommentOnly() {
        return getBoolean("is_comment_only");
    }

    /** The board may be opened: it is neither deleted nor inactive. */
    public boolean isAvailable() {
        return !isDeleted() && !isInactive();
    }

    /** The board was made for one signature request. */
    public boolean isSignRequestBoard() {
        return getBoolean("is_sign_request");
    }

    /** A step of this board's flow is done with a "Done" action. */
    public boolean isCompletable() {
        return getBoolean("is_completable");
    }

    /** The board runs a workflow. */
    public boolean isWorkflowEnabled() {
        return isWorkflowBinder();
    }

    /** The binder itself (the board is its binder). */
    public Board getBinder() {
        return this;
    }

    /** The key the board's shared objects are cached under (ObjectCache): its id. */
    public String getObjectKey() {
        return getObjectId();
    }

    /** The name of the member who pinned the board's pinned message; "" when none is recorded. */
    public String getPinnedBy() {
        // An empty pinned_by sends no request. Otherwise findBoardUser sends one, and a null
        // result also yields "".
        String id = getString("pinned_by");
        BoardUser user = TextUtils.isEmpty(id) ? null : findBoardUser(id);
        return user == null ? "" : user.getDisplayName();
    }

    /** The signed-in user may unpin: anyone may when the pin editor type is 0, else the board's owner. */
    public boolean canUnpin() {
        if (getPinEditorType() == 0) {
            return true;
        }
        // Any pin editor type other than 0 needs a self board user who is an owner; an empty
        // self_board_user property gives false.
        BoardUser self = getSelfBoardUser();
        return self != null && self.isOwner();
    }

    /** The id of the live-chat (ACD) request the board was made for. */
    public String getAcdRequestId() {
        return getString("acd_request_id");
    }
}
