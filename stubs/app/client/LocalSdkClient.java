package app.client;

import android.content.Context;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.protocol.Request;
import app.protocol.Response;
import meet.service.AccessChecker;
import meet.service.UsageSource;
import response.ServerResponse;

/**
 * Stands in for the service's server and its native client core, which are not part of this
 * project. It keeps an in-memory store shared by every account of the process: objects (users,
 * boards, the org) with their properties and lists of items (which may hold lists of their own),
 * and answers the requests the app sends. One account is signed in at a time (the session);
 * signing in as another account switches the session over the same store.
 * <p>
 * Every answer, and every change pushed to a subscription, is delivered on the caller's thread
 * before the sending call returns; a caller off the main thread (a worker) hears on the main
 * thread, as the real client core answers and as the views it updates require. The store starts empty: accounts, chats, messages... are made
 * through the app.
 * <p>
 * For tests: {@link #register} makes an account and signs it in, {@link #login} signs in,
 * {@code sendRequest(new Request("LOGOUT"), null)} (or {@link #clearSession}) signs out.
 */
public class LocalSdkClient implements SdkClient {

    /** An object of the store, or an item in one of an object's (or item's) lists. */
    static final class Node {
        final String id;
        final Map<String, Object> props = new LinkedHashMap<>();
        final Map<String, Map<String, Node>> lists = new LinkedHashMap<>();
        Node parent;
        String list;

        Node(String id) {
            this.id = id;
        }

        Map<String, Node> list(String name) {
            Map<String, Node> items = lists.get(name);
            if (items == null) {
                items = new LinkedHashMap<>();
                lists.put(name, items);
            }
            return items;
        }

        String str(String key) {
            Object v = props.get(key);
            return v == null ? "" : String.valueOf(v);
        }
    }

    /** A subscription: a list of a node (property), or the events of a node (property null). */
    private static final class Sub {
        final String node;
        final String property;

        Sub(String node, String property) {
            this.node = node;
            this.property = property;
        }
    }

    /** A refusal: the request is answered with ERROR and this code. */
    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---- the store, shared by all accounts ----
    private final Map<String, Node> nodes = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** Two-factor sign-in: the users whose sign-in is confirmed with a code, the codes sent to an email or phone, the users whose code was confirmed (their next sign-in passes). */
    private final java.util.Set<String> codeRequired = new java.util.HashSet<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final java.util.Set<String> codeConfirmed = new java.util.HashSet<>();
    /** Password reset: the token of the changepass link mailed to a user, to that user's id. */
    private final Map<String, String> resetTokens = new HashMap<>();
    /** Org invitations: the token of the register link mailed to an invited email or phone (what her inbox shows). */
    private final Map<String, String> invitationLinks = new HashMap<>();
    /** Data upgrade: the users whose account data the server is upgrading (their sign-in hears USER_UPGRADING). */
    private final java.util.Set<String> upgrading = new java.util.HashSet<>();
    private String orgId = "";
    private long lastId;
    private long lastTime;
    private Context context;

    // ---- the session ----
    // volatile: getUserObjectId reads it without the lock (it is called under other locks, e.g. MyProfileInteractorImpl.getInstance)
    private volatile String user = "";
    private SyncState syncState = SyncState.NONE;
    private ConnectionState connectionState = ConnectionState.NONE;
    private final Map<String, ExtendedErrorCallback> callbacks = new HashMap<>();
    private final Map<String, Sub> subs = new LinkedHashMap<>();
    private final List<SyncListener> syncListeners = new ArrayList<>();
    private final List<ProxyStateListener> proxyListeners = new ArrayList<>();

    // =============================================================================================
    // sign-up, sign-in, sign-out

    @Override
    public synchronized void register(String email, String phoneNumber, String firstName, String lastName,
                                      String password, ErrorCallback callback) {
        String account = accountKey(email, phoneNumber);
        Response response;
        if (account.isEmpty() || empty(password)) {
            response = Response.error(null, 400, "an email or phone number and a password are needed");
        } else if (accounts.containsKey(account)) {
            response = Response.error(null, 409, "account already exists");
        } else {
            if (orgId.isEmpty()) {
                orgId = newNode("o").id;
                nodes.get(orgId).props.put("created_time", now());
                // the org's default member role (GroupMember.getMemberRole): its members may be assigned actions and signatures
                Node role = newNode("i");
                role.parent = nodes.get(orgId);
                role.list = "roles";
                role.props.put("name", "Member");
                role.props.put("is_assignable", true);
                nodes.get(orgId).list("roles").put(role.id, role);
            }
            Node u = newNode("u");
            u.props.put("user_id", u.id);
            u.props.put("email", email == null ? "" : email);
            u.props.put("phone_number", phoneNumber == null ? "" : phoneNumber);
            u.props.put("first_name", firstName == null ? "" : firstName);
            u.props.put("last_name", lastName == null ? "" : lastName);
            u.props.put("name", ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim());
            u.props.put("org_id", orgId);
            u.props.put("created_time", now());
            accounts.put(account, u.id);
            if (!empty(email) && !empty(phoneNumber)) {
                accounts.put(phoneNumber, u.id);
            }
            passwords.put(u.id, password);
            Node member = addItem(nodes.get(orgId), "group_users", null);
            member.props.put("user_id", u.id);
            member.props.put("group_id", orgId);
            for (Node invitation : nodes.get(orgId).list("invitations").values()) {
                if (Boolean.TRUE.equals(invitation.props.get("is_pending"))
                        && account.equals(accountKey(invitation.str("email"), invitation.str("phone_number")))) {
                    // an invited email signs up: the invitation is accepted, she is the member (role) it invited
                    invitation.props.put("is_pending", false);
                    invitation.props.put("user_id", u.id);
                    member.props.put("role", invitation.props.get("role"));
                }
            }
            signIn(u.id, callback);
            return;
        }
        if (callback != null) {
            onMain(() -> callback.onResponse(response, null));
        }
    }

    @Override
    public synchronized void login(String email, String phoneNumber, String password, String domain, ErrorCallback callback) {
        String id = accounts.get(accountKey(email, phoneNumber));
        if (id != null && (Objects.equals(passwords.get(id), password) || id.equals(tokens.get(password)))) {
            if (codeRequired.contains(id) && !codeConfirmed.remove(id)) {
                // two-factor: a code goes to the account's email (or phone); the sign-in is refused until it is confirmed
                sendCode(accountKey(email, phoneNumber));
                if (callback != null) {
                    onMain(() -> callback.onResponse(Response.error(null, 2081, "verification code required"), null));
                }
                return;
            }
            if (!empty(domain)) {
                nodes.get(id).props.put("domain", domain); // the portal the account signed in to
            }
            signIn(id, callback);
        } else if (callback != null) {
            onMain(() -> callback.onResponse(id == null ? Response.error(null, 404, "no such account")
                    : Response.error(null, 401, "wrong password"), null));
        }
    }

    /**
     * For tests (the app has no request for it: an org admin makes teams on the web): a team of the org
     * (group type 10; 20 = a client group) with these accounts (email or phone) as members; returns its id.
     * The org lists it among its public teams, each member among their teams.
     */
    public synchronized String addTeam(String name, int groupType, String... members) {
        Node team = newNode("g");
        JSONObject ref = new JSONObject();
        put(ref, "group_id", team.id);
        put(ref, "group_name", name);
        put(ref, "group_type", groupType);
        setProps(team, ref);
        team.props.put("name", name);
        addItem(nodes.get(orgId), "org_public_teams", ref);
        for (String account : members) {
            Node u = findUser(account);
            if (u != null) {
                JSONObject member = new JSONObject();
                put(member, "group_id", team.id);
                put(member, "user_id", u.id);
                addItem(team, "group_users", member);
                addItem(u, "managed_teams", ref);
            }
        }
        return team.id;
    }

    /**
     * For tests (a back-office system posts them; the app has no request that makes one): a transaction board
     * (is_transaction) of the account, one of its transaction_boards (TransactionManager), holding one open transaction
     * (status 10): a card (data: its rows, a JSON array of {id, label}) with a step waiting on the account whose Approve
     * action is primary. Returns the transaction's id.
     */
    public synchronized String addTransactionBoard(String account, String title, String data) {
        return addTransactionBoard(account, title, data, null);
    }

    /**
     * As above; the back-office system takes the answers at callbackUrl (may be null: none): the app posts a step's
     * action there (ProcessManager), waiting up to the transaction's timeout.
     */
    public synchronized String addTransactionBoard(String account, String title, String data, String callbackUrl) {
        Node u = findUser(account);
        Node board = newNode("b");
        board.props.put("name", title);
        board.props.put("is_transaction", true);
        board.props.put("created_time", now());
        try {
            addItem(u, "transaction_boards", new JSONObject().put("board_id", board.id));
            JSONObject step = new JSONObject().put("user_id", u.id).put("assignee", u.id).put("status", 0).put("order_number", 100)
                    .put("actions", new JSONArray().put(new JSONObject().put("id", "Button1").put("label", "Approve")
                            .put("type", "ACTION_TYPE_APPROVE").put("primary", true)).toString());
            return addItem(board, "transactions", new JSONObject().put("title", title).put("data", data).put("status", 10)
                    .put("type", 10).put("steps", new JSONArray().put(step)).put("callback_url", callbackUrl)
                    .put("timeout", 30000)).id;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The org options an org admin sets on the web (ChatConfig reads them on its user): premium plan, decline allowed;
     * the org's identity providers for single sign-on (QUERY_SSO_OPTION): a name and the address of its sign-in page;
     * the org's support address (Group2.getSupportEmail; the portal's org page shows it: the invalid-link page's "Contact support");
     * whether the org shows to-dos (a tag of its general settings, group_tags: Group2.isTodoShown).
     */
    private static final List<String> ORG_SETTINGS = java.util.Arrays.asList("is_premium", "enable_decline",
            "client_idp_name", "client_idp_id", "internal_idp_name", "internal_idp_id", "support_email", "Show_Todo");

    /** For tests (an org admin sets them on the web; the app has no request for it): one of {@link #ORG_SETTINGS}. */
    public synchronized void setOrgSetting(String key, Object value) {
        if (!ORG_SETTINGS.contains(key) || !nodes.containsKey(orgId)) {
            throw new IllegalArgumentException("no org setting " + key);
        }
        nodes.get(orgId).props.put(key, value);
    }

    /**
     * For tests (a second device: this stand-in keeps one signed-in session): that account's client sends JOIN_MEET
     * for the meet with that key, as the signed-in user's own join does; the signed-in session stays as it was.
     */
    public void joinMeetAs(String account, String meetKey) {
        meetAs(account, "JOIN_MEET", meetKey);
    }

    /** For tests (a second device, as joinMeetAs): that account's client leaves the meet with that key (LEAVE_MEET). */
    public void leaveMeetAs(String account, String meetKey) {
        meetAs(account, "LEAVE_MEET", meetKey);
    }

    private synchronized void meetAs(String account, String type, String meetKey) {
        String signedIn = user;
        user = accounts.get(accountKey(account, null));
        try {
            Request request = new Request(type);
            request.addParam("meet_key", meetKey);
            Response answered = answer(request, null);
            if (!answered.isSuccess()) {
                throw new IllegalStateException(type + ": " + answered.getErrorMessage());
            }
        } finally {
            user = signedIn;
        }
    }

    /** For tests (phones taking turns in this one process): the session's user id ("" signed out; a link's guest's anonymous one). */
    public String sessionUser() {
        return user;
    }

    /** For tests: the phone of that anonymous guest (its {@link #sessionUser}) is the one in use again, signed out as before. */
    public synchronized void resumeGuest(String id) {
        clearSession();
        user = id;
    }

    /**
     * For tests (a second device, as joinMeetAs): that account's client, a guest of the meet with that key, waits in its
     * waiting room under that name (CREATE_WAITING_USER, as the join screen sends it); the signed-in session stays.
     */
    public synchronized void waitAs(String account, String meetKey, String name) {
        String signedIn = user;
        user = accounts.get(accountKey(account, null));
        try {
            Request wait = new Request("CREATE_WAITING_USER");
            wait.addParam("meet_key", meetKey);
            wait.addParam("name", name);
            Response answered = answer(wait, null);
            if (!answered.isSuccess()) {
                throw new IllegalStateException("wait: " + answered.getErrorMessage());
            }
        } finally {
            user = signedIn;
        }
    }

    /**
     * For tests (a second device, as joinMeetAs): that account's client (the meet's host) lets the guests waiting in
     * the meet with that key in (UPDATE_WAITING_USERS, as ParticipantFragment's Accept sends it); the session stays.
     */
    public synchronized void admitWaitingAs(String account, String meetKey) {
        decideWaitingAs(account, meetKey, 20);
    }

    /** For tests (a second device, as admitWaitingAs): the host removes the waiting guests (blocked, 30). */
    public synchronized void refuseWaitingAs(String account, String meetKey) {
        decideWaitingAs(account, meetKey, 30);
    }

    private void decideWaitingAs(String account, String meetKey, int status) {
        String signedIn = user;
        user = accounts.get(accountKey(account, null));
        try {
            Node meet = meetByKey(meetKey);
            Request admit = new Request("UPDATE_WAITING_USERS");
            admit.setObjectId(meet.id);
            List<String> waiting = new ArrayList<>();
            for (Node roster : meet.list("rosters").values()) {
                if (number(roster.props.get("waiting_user_status")) == 10) {
                    waiting.add(roster.id);
                }
            }
            admit.addParam("roster_ids", waiting);
            admit.addParam("waiting_user_status", status);
            Response answered = answer(admit, null);
            if (!answered.isSuccess()) {
                throw new IllegalStateException("admit: " + answered.getErrorMessage());
            }
        } catch (Failure f) {
            throw new IllegalStateException(f);
        } finally {
            user = signedIn;
        }
    }

    /**
     * For the meeting-request service (stubs/integration/server books here, as the real service does on the real
     * server): the meeting the booker booked for a meet request action (its body: board_id and transaction_sequence,
     * start_time, duration, participants [{userId}], board.sessions[0].session.topic) is scheduled by the action's creator with the booker and
     * the participants invited; the action holds its session key (custom_data meetRequest.meeting.sessionKey) and the
     * booker's step is done (its first button). Returns the key.
     */
    public synchronized String bookMeetRequest(String booker, String body) {
        String signedIn = user;
        try {
            JSONObject m = new JSONObject(body);
            Node txn = null;
            Node chat = node(m.optString("board_id"));
            for (Node t : chat == null ? Collections.<Node>emptyList() : chat.list("transactions").values()) {
                txn = number(t.props.get("sequence")) == m.optLong("transaction_sequence") ? t : txn;
            }
            if (txn == null) {
                throw new IllegalArgumentException("no such action: " + m.optString("board_id") + " " + m.optLong("transaction_sequence"));
            }
            user = txn.str("creator_id");
            Request schedule = new Request("SCHEDULE_MEET");
            JSONObject session = m.getJSONObject("board").getJSONArray("sessions").getJSONObject(0).getJSONObject("session");
            schedule.addDataItem("topic", session.optString("topic"));
            schedule.addDataItem("original_board_id", session.optString("original_board_id")); // the chat it is booked for
            schedule.addDataItem("scheduled_start_time", m.getLong("start_time"));
            schedule.addDataItem("scheduled_end_time", m.getLong("start_time") + m.getLong("duration"));
            List<String> invited = new ArrayList<>(Collections.singletonList(booker));
            JSONArray participants = m.optJSONArray("participants");
            for (int i = 0; participants != null && i < participants.length(); i++) {
                String id = participants.getJSONObject(i).optString("userId");
                if (!empty(id) && !invited.contains(id) && !id.equals(user)) {
                    invited.add(id);
                }
            }
            invited.remove(user);
            schedule.addDataItem("user_ids", invited);
            Response made = answer(schedule, null);
            if (!made.isSuccess()) {
                throw new IllegalStateException("book: " + made.getErrorMessage());
            }
            String key = made.getData().toJson().optString("meet_key");
            JSONObject data = empty(txn.str("custom_data")) ? new JSONObject() : new JSONObject(txn.str("custom_data"));
            JSONObject request = data.optJSONObject("meetRequest") == null ? new JSONObject() : data.getJSONObject("meetRequest");
            data.put("meetRequest", request.put("meeting", new JSONObject().put("sessionKey", key)));
            txn.props.put("custom_data", data.toString());
            changed(txn);
            user = booker;
            for (Node step : new ArrayList<>(txn.list("steps").values())) {
                if (booker.equals(step.str("user_id")) && step.str("btn_id").isEmpty()) {
                    JSONArray actions = step.str("actions").startsWith("[") ? new JSONArray(step.str("actions")) : new JSONArray();
                    Request done = new Request("SUBMIT_TRANSCATION_STEP");
                    done.setObjectId(txn.parent.id);
                    done.setItemId(txn.id);
                    done.addDataItem("step_id", step.id);
                    done.addDataItem("btn_id", actions.length() > 0 ? actions.getJSONObject(0).optString("id") : "booked");
                    done.addDataItem("status", 20);
                    answer(done, null);
                }
            }
            return key;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        } finally {
            user = signedIn;
        }
    }

    /** For tests (the app has no switch for it): signing in to this account (email or phone) needs a code sent to it. */
    public synchronized void requireVerificationCode(String account) {
        String id = accounts.get(accountKey(account, null));
        if (id != null) {
            codeRequired.add(id);
        }
    }

    /** The last code sent to this email or phone number (what its inbox would show), or null. */
    public synchronized String sentCode(String emailOrPhone) {
        return sentCodes.get(accountKey(emailOrPhone, null));
    }

    /**
     * For tests (a server-side migration; the app has no request for it): the server starts (true) or
     * finishes (false) upgrading this account's data; a signed-in session of it hears USER_UPGRADING
     * or USER_UPGRADE_COMPLETE on its user subscription.
     */
    public synchronized void upgradeAccountData(String account, boolean start) {
        String id = accounts.get(accountKey(account, null));
        if (id != null && (start ? upgrading.add(id) : upgrading.remove(id))) {
            pushEvent(id, event(start ? "USER_UPGRADING" : "USER_UPGRADE_COMPLETE"));
        }
    }

    /** For tests (the app has no "forgot password" request): mails a reset link; returns its token (the link's token=), or null. */
    public synchronized String sendPasswordResetLink(String email) {
        String id = accounts.get(accountKey(email, null));
        if (id == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        resetTokens.put(token, id);
        return token;
    }

    /**
     * For tests (an org's identity provider, or a host app's server, asks the service for a sign-in token of one of its
     * users; the app has no request for it): a token that LOGIN signs that account (email or phone) in with, or null.
     */
    public synchronized String issueSignInToken(String account) {
        String id = accounts.get(accountKey(account, null));
        if (id == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        return token;
    }

    /**
     * For tests (a bot is server-side: its service posts through the server into a chat it was added to): the bot
     * named botName (a member of the chat, is_bot) posts text (BBCode; its buttons [button type=bot_postback]) into the
     * chat, with the view token its buttons' postbacks are sent for. Returns the message's feed sequence.
     */
    public synchronized long botPosts(String boardId, String botName, String text) {
        Node board = node(boardId);
        if (board == null) {
            throw new IllegalArgumentException("no such chat: " + boardId);
        }
        Node bot = null;
        for (Node m : board.list("users").values()) {
            Node u = node(m.str("user_id"));
            bot = u != null && hasFlag(u, "is_bot") && botName.equals(u.str("name")) ? u : bot;
        }
        if (bot == null) {
            bot = newNode("u");
            bot.props.put("user_id", bot.id);
            bot.props.put("first_name", botName);
            bot.props.put("name", botName);
            bot.props.put("is_bot", true);
            join(board, bot, "boards");
        }
        try {
            Node n = addItem(board, "comments", new JSONObject().put("user_id", bot.id).put("roster_id", bot.id)
                    .put("actor", bot.id).put("creator_id", bot.id).put("type", 102).put("text", text).put("rich_text", text)
                    .put("view_tokens_token", UUID.randomUUID().toString()));
            n.props.put("board_comment", n.id);
            feed(board, "comment_id", n.id);
            return number(n.props.get("sequence"));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The server's bot callback (POST base url + /board/{boardId}/callback/{sequence}, served by
     * stubs/integration/server): a member (userId) tapped a button (its text) of the bot message at that sequence,
     * which must be a bot's message with a view token. The bot answers in the chat with the text it was sent.
     * Returns the answer message's JSON; IllegalArgumentException: no such message, or not a member.
     */
    public synchronized JSONObject botPostback(String boardId, long sequence, String userId, String text) {
        Node board = node(boardId);
        Node message = null;
        for (Node f : board == null ? Collections.<Node>emptyList() : board.list("comments").values()) {
            message = number(f.props.get("sequence")) == sequence && !f.str("view_tokens_token").isEmpty() ? f : message;
        }
        boolean member = false;
        for (Node m : board == null ? Collections.<Node>emptyList() : board.list("users").values()) {
            member |= m.str("user_id").equals(userId);
        }
        if (message == null || !member || empty(text)) {
            throw new IllegalArgumentException("no bot message " + sequence + " in " + boardId + " for " + userId);
        }
        String bot = message.str("actor");
        try {
            Node n = addItem(board, "comments", new JSONObject().put("user_id", bot).put("roster_id", bot).put("actor", bot)
                    .put("creator_id", bot).put("type", 102).put("text", text));
            n.props.put("board_comment", n.id);
            feed(board, "comment_id", n.id);
            return entry(n);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The token of the register link (?action=register&token=) mailed to an invited email or phone, or null. */
    public synchronized String sentInvitation(String emailOrPhone) {
        return invitationLinks.get(accountKey(emailOrPhone, null));
    }

    private void sendCode(String account) {
        sentCodes.put(account, String.format(Locale.ROOT, "%06d", new java.util.Random().nextInt(1000000)));
    }

    private static String accountKey(String email, String phoneNumber) {
        return !empty(email) ? email.trim().toLowerCase(Locale.ROOT) : phoneNumber == null ? "" : phoneNumber.trim();
    }

    private void signIn(String id, ErrorCallback callback) {
        if (!user.isEmpty()) {
            signOut();
        }
        user = id;
        setStates(SyncState.ONLINE, ConnectionState.CONNECTED);
        if (callback != null) {
            onMain(() -> callback.onResponse(Response.success(null, entry(nodes.get(id))), null));
        }
    }

    private void signOut() {
        subs.clear();
        callbacks.clear();
        user = "";
        setStates(SyncState.NONE, ConnectionState.NONE);
    }

    private void setStates(SyncState sync, ConnectionState connection) {
        syncState = sync;
        connectionState = connection;
        for (SyncListener l : new ArrayList<>(syncListeners)) {
            l.onUserStateChanged(sync, 0);
        }
        for (ProxyStateListener l : new ArrayList<>(proxyListeners)) {
            l.onConnectionStateChanged(connection, ProxyError.NONE, ErrorType.NONE);
        }
    }

    @Override
    public synchronized void clearSession() {
        if (!user.isEmpty()) {
            signOut();
        }
    }

    @Override
    public String getUserObjectId() {
        return user;
    }

    /** The org id of the signed-in user. */
    @Override
    public synchronized String getOrgId() {
        Node u = nodes.get(user);
        return u == null ? "" : u.str("org_id");
    }

    @Override
    public synchronized SyncState getSyncState() {
        return syncState;
    }

    @Override
    public synchronized ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public synchronized boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public synchronized void addSyncListener(SyncListener listener) {
        syncListeners.add(listener);
    }

    @Override
    public synchronized void removeSyncListener(SyncListener listener) {
        syncListeners.remove(listener);
    }

    @Override
    public synchronized void addProxyListener(ProxyStateListener listener) {
        proxyListeners.add(listener);
    }

    @Override
    public synchronized void removeProxyListener(ProxyStateListener listener) {
        proxyListeners.remove(listener);
    }

    @Override
    public synchronized void register(String pushToken, String voipToken, JSONObject info, String packageName, ServerCallback callback) {
        registerForAccount(user, pushToken, voipToken, info, packageName, callback);
    }

    @Override
    public synchronized void registerForAccount(String accountId, String pushToken, String voipToken, JSONObject info,
                                                String packageName, ServerCallback callback) {
        Node u = nodes.get(accountId);
        ServerResponse response;
        if (u == null) {
            response = new ServerResponse(ServerResponse.Status.ERROR, 404, "no such account");
        } else {
            u.props.put("push_token", pushToken == null ? "" : pushToken);
            response = new ServerResponse(ServerResponse.Status.SUCCESS, 0, "");
        }
        if (callback != null) {
            onMain(() -> callback.onResponse(response, response.getMessage()));
        }
    }

    // =============================================================================================
    // property reads (the local copy of the store)

    @Override
    public synchronized String getProperty(String objectId, String itemId, String key) {
        Object v = read(objectId, itemId, key);
        return v == null ? "" : v instanceof List ? String.join(",", strings(v)) : String.valueOf(v);
    }

    @Override
    public synchronized boolean getBooleanProperty(String objectId, String itemId, String key) {
        Object v = read(objectId, itemId, key);
        return v instanceof Boolean ? (Boolean) v : v != null && "true".equals(String.valueOf(v));
    }

    @Override
    public synchronized int getIntProperty(String objectId, String itemId, String key) {
        return (int) number(read(objectId, itemId, key));
    }

    @Override
    public synchronized long getLongProperty(String objectId, String itemId, String key) {
        return number(read(objectId, itemId, key));
    }

    @Override
    public synchronized ArrayList<String> getListProperty(String objectId, String itemId, String key) {
        return new ArrayList<>(strings(read(objectId, itemId, key)));
    }

    @Override
    public synchronized boolean isSessionValid(String boardId) {
        return boardId != null && nodes.containsKey(boardId);
    }

    private Object read(String objectId, String itemId, String key) {
        return value(nodes.get(empty(itemId) ? objectId : itemId), key, 0);
    }

    /** A node's property; a list name gives its item ids; missing ones are looked up in the board or user it refers to. */
    private Object value(Node n, String key, int depth) {
        if (n == null || key == null) {
            return null;
        }
        Object v = n.props.get(key);
        if (v != null) {
            return v;
        }
        if ("is_myself".equals(key)) {
            // whether the node is the signed-in user, or an entry (member, roster...) of that user
            return !empty(user) && (user.equals(n.id) || user.equals(n.str("user_id")));
        }
        if ("variables".equals(key) && "workflows".equals(n.list) && n.lists.containsKey(key)) {
            // a workflow's variables as the model reads them (Workflow.getVariables): JSON text of its items
            JSONArray text = new JSONArray();
            for (Node variable : n.lists.get(key).values()) {
                text.put(new JSONObject(variable.props));
            }
            return text.toString();
        }
        if (n.lists.containsKey(key)) {
            return new ArrayList<>(n.lists.get(key).keySet());
        }
        if ("original_recurrent_meet_userboard".equals(key) && "meets".equals(n.list) && hasFlag(n, "is_recurring_meet")) {
            return n.id; // a repeating meet's userboard is its series' (and its first occurrence)
        }
        if ("myself_roster".equals(key)) {
            // the signed-in user's entry among a meet's rosters
            Node mine = myRoster(n);
            return mine == null ? null : mine.id;
        }
        if ("rosters".equals(n.list) && n.parent != null) {
            // a roster is someone in the meet now (LEAVE_MEET / REMOVE_ROSTER delete it): joined (invite_response 2) and
            // online; its host is the one the meet's host_roster names (START_MEET, SET_HOST); its id is its own
            if ("id".equals(key)) {
                return n.id;
            }
            if ("invite_response".equals(key)) {
                return 2L;
            }
            if ("isonline".equals(key)) {
                return true;
            }
            if ("is_host".equals(key)) {
                return n.id.equals(n.parent.str("host_roster"));
            }
            if ("is_presenter".equals(key)) {
                return n.id.equals(n.parent.str("presenter_roster")); // SET_PRESENTER
            }
        }
        if (("self_member".equals(key) || "self_board_user".equals(key)) && n.lists.containsKey("users")) {
            // the signed-in user's entry among the board's members (Board.getSelfMember, getSelfBoardUser / getMyself)
            for (Node m : n.lists.get("users").values()) {
                if (user.equals(m.str("user_id"))) {
                    return m.id;
                }
            }
        }
        if ("access_type".equals(key) && n.lists.containsKey("users") && userboard(n, user) != null) {
            // a board read as the signed-in user's (Board.getAccessType): their access, kept on their userboard
            return userboard(n, user).props.get("access_type");
        }
        if (key.startsWith("var_") && "variables".equals(n.list) && n.props.containsKey(key.substring(4))) {
            // a workflow variable (WorkflowVariable reads var_name, var_label, var_string_value) as UPDATE_WORKFLOW_VARIABLE sends it
            return n.props.get(key.substring(4));
        }
        if ("feed_sequence".equals(key) && "comments".equals(n.list)) {
            // a feed's sequence in its board's feed (FeedInfo.getFeedSequence)
            return n.props.get("sequence");
        }
        if ("timestamp".equals(key) && n.parent != null && n.props.containsKey("created_time")) {
            // a feed's time (FeedInfo.getTimestamp: the time a chat row shows): when it was made
            return n.props.get("created_time");
        }
        if ("is_server_feed".equals(key) && "comments".equals(n.list)) {
            // a feed the server holds (not a local one still being sent or uploaded)
            return true;
        }
        if ("binder".equals(key) && "routing_channels".equals(n.list) && me() != null) {
            // a live chat channel read by the signed-in user: their latest live chat on it (opening the channel continues it)
            for (Node ub : boardsOf("boards", 0)) {
                Node b = nodes.get(ub.str("board_id"));
                if (b != null && hasFlag(b, "is_acd") && number(b.props.get("routing_channel")) == number(n.props.get("sequence"))) {
                    return b.id;
                }
            }
        }
        if ("id".equals(key) && n.parent == null && n.id.startsWith("b")) {
            return n.id; // a board's own id (Board.getBoardId)
        }
        if ("board_id".equals(key) && n.parent != null && n.id.startsWith("i")) {
            // an item's board (Document2.getBoardId of a file or sign file): the board it sits in
            Node b = n;
            while (b.parent != null && b.id.startsWith("i")) {
                b = b.parent;
            }
            return b.id.startsWith("b") ? b.id : null;
        }
        if ("user_board".equals(key) && n.parent == null && n.id.startsWith("b") && userboard(n, user) != null) {
            // a board's userboard of the signed-in user (Board.getUserBoard, LiveSessionInteractor.getBinder)
            return userboard(n, user).id;
        }
        if ("inner_board_id".equals(key) && n.parent == null && n.id.startsWith("b") && userboard(n, user) == null) {
            // a board read by someone with no userboard of it (a meet's waiting guest): its own id
            return n.id;
        }
        if ("roles".equals(key) && "group_users".equals(n.list) && n.parent != null && n.parent.lists.containsKey("roles")) {
            // an org member without a role of their own has the org's default member role
            return new ArrayList<>(n.parent.list("roles").keySet()).subList(0, 1);
        }
        if ("elements_count".equals(key) && "pages".equals(n.list) && n.parent != null) {
            // a page's elements (BinderPage.hasElements): its own, and its sign file's fields placed on it (page_id)
            long count = n.lists.containsKey("elements") ? n.list("elements").size() : 0;
            for (Node field : n.parent.lists.containsKey("elements") ? n.parent.list("elements").values() : Collections.<Node>emptyList()) {
                count += n.id.equals(field.str("page_id")) ? 1 : 0;
            }
            return count;
        }
        if ("my_signee".equals(key) && "signatures".equals(n.list)) {
            // the sign file's signee of the signed-in user (Binder2.getMySignee), none when they are not a signer
            for (Node sg : n.list("signee").values()) {
                if (!empty(user) && user.equals(sg.str("user_id"))) {
                    return sg.id;
                }
            }
            return null;
        }
        if ("status".equals(key) && "signee".equals(n.list) && n.parent != null && "30".equals(n.parent.str("status"))
                && !Boolean.TRUE.equals(n.props.get("is_submitted"))) {
            // a signee of a sent sign file who has not submitted yet waits for its signature (2; PageViewFragment.isSignerOfFile)
            return 2;
        }
        if (("element_current_signature_page".equals(key) || "svg_tag_type".equals(key)) && "elements".equals(n.list)) {
            // a sign file's field as the model reads it (BinderElement): the page it was placed on and its kind
            return n.props.get("svg_tag_type".equals(key) ? "type" : "page_id");
        }
        if ("element_signature_signee".equals(key) && "elements".equals(n.list) && n.parent != null && n.parent.lists.containsKey("signee")) {
            // a sign file's field: the signee who fills it (SignatureElement.getSigner)
            for (Node sg : n.parent.list("signee").values()) {
                if (sg.lists.containsKey("elements") && sg.list("elements").containsKey(n.id)) {
                    return sg.id;
                }
            }
        }
        if ("signee".equals(n.list) && n.parent != null && ("current_signature".equals(key) || "elements_count".equals(key))) {
            // a signee of a sign file (Submission.getStateForUser): its sign file, and how many fields it fills
            return "current_signature".equals(key) ? n.parent.id : (Object) (long) n.list("elements").size();
        }
        if ("inner_board_id".equals(key) && n.props.containsKey("board_id")) {
            // a userboard's board (UserBinder.getInnerBoardId: the board of its workflow, tags...)
            return n.props.get("board_id");
        }
        if ("board_type".equals(key) && n.props.containsKey("board_id")) {
            // a userboard's (or notification's) board_type is its board's type (Board.isTypeOne reads it there)
            return value(nodes.get(n.str("board_id")), "type", depth + 1);
        }
        if ("isconversation".equals(key)) {
            // the models read the flag the requests set as is_conversation
            return value(n, "is_conversation", depth);
        }
        if ("meet_topic".equals(key) || "meet_agenda".equals(key) || "meet_timezone".equals(key) || "meet_original_board_id".equals(key)) {
            // the meet models read what SCHEDULE_MEET / UPDATE_MEET send as topic, agenda, timezone and original_board_id
            return value(n, key.substring("meet_".length()), depth);
        }
        if ("meet_session_key".equals(key)) {
            // the meet binders read their meet's key (meet_key) under this name
            return value(n, "meet_key", depth);
        }
        if ("meet_reminder_interval".equals(key) || "has_meet_reminder_interval".equals(key)) {
            // ... and the reminder they send as reminder_interval
            Object interval = value(n, "reminder_interval", depth);
            return key.startsWith("has_") ? (Object) (interval != null) : interval;
        }
        if (("total_members".equals(key) || "members_count".equals(key)) && n.lists.containsKey("users")) {
            return (long) n.lists.get("users").size();
        }
        if ("group_members_count".equals(key)) {
            // a team's (group's) member count, as UserTeam reads it (on the team or an entry naming it)
            Node team = n.lists.containsKey("group_users") ? n : nodes.get(n.str("group_id"));
            if (team != null && team.lists.containsKey("group_users")) {
                return (long) team.lists.get("group_users").size();
            }
        }
        if ("has_board_properties".equals(key) && n.id.equals(orgId)) {
            // the org defines workspace properties (BinderUtil.isPropertiesEnabled: the workspace's Properties menu)
            // when one of its templates holds some
            try {
                for (Node t : orgTemplates().values()) {
                    Node board = nodes.get(t.str("board_id"));
                    if (board != null && board.lists.containsKey("properties") && !board.list("properties").isEmpty()) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                return false;
            }
            return false;
        }
        if ("group_tags".equals(key) && n.id.equals(orgId) && n.props.get("Show_Todo") != null) {
            // the org's general settings (Group2's tags, their values strings): whether it shows to-dos (setOrgSetting)
            return put(new JSONObject(), "Show_Todo", String.valueOf(n.props.get("Show_Todo"))).toString();
        }
        if (ORG_SETTINGS.contains(key) && n.id.startsWith("u") && nodes.containsKey(orgId)) {
            // the org's plan and options (setOrgSetting), read on the signed-in user (ChatConfig)
            return nodes.get(orgId).props.get(key);
        }
        if ("teams".equals(key) && n.id.startsWith("u") && nodes.containsKey(orgId)) {
            // the org's groups a user is in (User.getUserTeams): those whose group_users hold them
            List<String> teams = new ArrayList<>();
            for (Node ref : nodes.get(orgId).list("org_public_teams").values()) {
                Node team = nodes.get(ref.str("group_id"));
                for (Node m : team == null || !team.lists.containsKey("group_users") ? new ArrayList<Node>() : team.lists.get("group_users").values()) {
                    if (n.id.equals(m.str("user_id")) && !teams.contains(team.id)) {
                        teams.add(team.id);
                    }
                }
            }
            return teams;
        }
        if ("presence_status".equals(key) && n.id.startsWith("u") && n.props.get("ooo_start_time") instanceof Number) {
            // out of office (400) while now is within the range UPDATE_ME ooo_start_time / ooo_end_time set (end 0: open-ended)
            long start = ((Number) n.props.get("ooo_start_time")).longValue();
            long end = n.props.get("ooo_end_time") instanceof Number ? ((Number) n.props.get("ooo_end_time")).longValue() : 0;
            long at = System.currentTimeMillis();
            if (start > 0 && start <= at && (end <= 0 || at < end)) {
                return 400;
            }
        }
        if (("is_org_member".equals(key) || "is_external".equals(key)) && n.id.startsWith("u") && nodes.containsKey(orgId)) {
            // an internal member of the org (User.isOrgMember: the internal contacts lists keep only these): its group_users
            // hold them with the internal role (100); a client there (no role, or 0) is not one; one given the client role (0)
            // is external (User.isExternal)
            for (Node m : nodes.get(orgId).list("group_users").values()) {
                if (n.id.equals(m.str("user_id"))) {
                    int role = m.props.get("role") instanceof Number ? ((Number) m.props.get("role")).intValue() : -1;
                    return role == ("is_org_member".equals(key) ? 100 : 0);
                }
            }
        }
        if ("is_admin".equals(key) && n.id.startsWith("u") && nodes.containsKey(orgId)) {
            // an org admin (User.isAdmin): the flag is held on their org membership (UPDATE_GROUP_MEMBER is_admin)
            for (Node m : nodes.get(orgId).list("group_users").values()) {
                if (n.id.equals(m.str("user_id")) && m.props.containsKey("is_admin")) {
                    return m.props.get("is_admin");
                }
            }
        }
        if ("role".equals(key) && n.id.startsWith("u") && nodes.containsKey(orgId)) {
            // a user's role in the org (internal 100, client 0) is held on their org membership (UPDATE_GROUP_MEMBER)
            for (Node m : nodes.get(orgId).list("group_users").values()) {
                if (n.id.equals(m.str("user_id")) && m.props.containsKey("role")) {
                    return m.props.get("role");
                }
            }
        }
        if ("is_external".equals(key) && n.lists.containsKey("users")) {
            // the org's chat with a client (UserBinder.isExternal: the chats filter's Client and Internal): it holds an
            // internal user of the org (role 100) and a member who is not one (a client)
            boolean internal = false;
            boolean client = false;
            for (Node m : n.lists.get("users").values()) {
                Object role = value(nodes.get(m.str("user_id")), "role", depth + 1);
                boolean isInternal = role instanceof Number && ((Number) role).intValue() == 100;
                internal |= isInternal;
                client |= !isInternal;
            }
            return internal && client;
        }
        if (depth < 2) {
            for (String ref : new String[]{"board_id", "user_id"}) {
                Node target = nodes.get(n.str(ref));
                if (target != null && target != n) {
                    v = value(target, key, depth + 1);
                    if (v != null) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    /** The occurrence nodes of repeating meets, by userboard id and start. */
    private final Map<String, Node> occurrenceNodes = new HashMap<>();

    /**
     * A repeating meet's occurrences that start within [from, to] (its rrule in its timezone, less the starts its exdate
     * takes out of the series): the first is its userboard, each later one a node of its own with that start, the
     * userboard's properties and the series' userboard and key.
     */
    private List<Node> occurrences(Node ub, long start, long from, long to) {
        List<Node> found = new ArrayList<>();
        long length = number(value(ub, "scheduled_end_time", 0)) - start;
        long ms = start % 1000; // the exdate names whole seconds
        for (long second : new recurrence.RecurrenceCalculator().calculateOccurrences(Objects.toString(value(ub, "timezone", 0), ""),
                Objects.toString(value(ub, "rrule", 0), ""), Objects.toString(value(ub, "exdate", 0), ""), start - ms, from - ms, to - ms, true)) {
            long at = second + ms;
            Node occurrence = at == start ? ub : occurrenceNodes.get(ub.id + "@" + at);
            if (occurrence == null) {
                occurrence = newNode("i");
                occurrenceNodes.put(ub.id + "@" + at, occurrence);
            }
            if (occurrence != ub) {
                occurrence.props.putAll(ub.props);
                occurrence.props.put("scheduled_start_time", at);
                occurrence.props.put("scheduled_end_time", at + length);
                occurrence.props.put("original_recurrent_meet_userboard", ub.id);
                occurrence.props.put("original_session_key", value(ub, "meet_key", 0));
            }
            found.add(occurrence);
        }
        return found;
    }

    /** The signed-in user's roster in a meet, or null. */
    private Node myRoster(Node meet) {
        for (Node roster : meet.lists.containsKey("rosters") ? meet.lists.get("rosters").values() : new ArrayList<Node>()) {
            if (!empty(user) && user.equals(roster.str("user_id"))) {
                return roster;
            }
        }
        return null;
    }

    /** A step's order_number (a fraction once a step is put between two). */
    private static double orderOf(Node step) {
        Object v = step.props.get("order_number");
        try {
            return v == null ? 0 : Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long number(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        try {
            return v == null ? 0 : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<String> strings(Object v) {
        List<String> list = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                list.add(String.valueOf(o));
            }
        } else if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                Object o = ((JSONArray) v).opt(i);
                list.add(o instanceof JSONObject ? ((JSONObject) o).optString("id") : String.valueOf(o));
            }
        } else if (v != null && !String.valueOf(v).isEmpty()) {
            list.add(String.valueOf(v));
        }
        return list;
    }

    // =============================================================================================
    // requests and subscriptions

    @Override
    public synchronized Response sendRequest(Request request, ErrorCallback callback) {
        Response response = answer(request, callback);
        if (callback != null && ("RETRIEVE_LIST".equals(request.getType()) || "GET_UPLOAD_FEED_ID".equals(request.getType()))) {
            // no server trip: the core reads a list from its local copy (as the property reads) or makes upload ids
            // itself, and its callers (FeedInfo.loadPages, ChannelRepo.getChannels...) read the result as soon as the
            // call returns
            callback.onResponse(response, request.getRequestId());
        } else if (callback != null) {
            onMain(() -> callback.onResponse(response, request.getRequestId()));
        }
        return response;
    }

    /** Posts it to the main thread: a server answers after the caller's call returns. */
    private static void onMain(Runnable r) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(r);
    }

    @Override
    public Response startTask(Request request, ErrorCallback callback) {
        return sendRequest(request, callback);
    }

    @Override
    public synchronized void registerSubscription(String requestId, ExtendedErrorCallback callback) {
        callbacks.put(requestId, callback);
    }

    @Override
    public synchronized void subscribe(Request subscription) {
        String id = subscription.getRequestId();
        ExtendedErrorCallback callback = callbacks.get(id);
        Response response = answer(subscription, callback);
        if (callback != null) {
            onMain(() -> callback.onResponse(response, id));
        }
        if ("SUBSCRIBE_USER".equals(subscription.getType()) && response.isSuccess()) {
            pushEvent(user, event("USER_LOAD_COMPLETE"));
            if (upgrading.contains(user)) {
                pushEvent(user, event("USER_UPGRADING"));
            }
        }
    }

    @Override
    public synchronized void unsubscribe(String requestId) {
        callbacks.remove(requestId);
        subs.remove(requestId);
    }

    private Response answer(Request request, ErrorCallback callback) {
        String id = request.getRequestId();
        if (user.isEmpty() && !request.getType().startsWith("UNSUBSCRIBE_") && !ANONYMOUS.contains(request.getType())) {
            return Response.error(id, 3000, "not signed in");
        }
        try {
            return Response.success(id, handle(request, callback));
        } catch (Failure f) {
            return Response.error(id, f.code, f.getMessage());
        } catch (JSONException e) {
            return Response.error(id, 400, e.getMessage());
        }
    }

    /** The requests answered without a signed-in user. */
    private static final List<String> ANONYMOUS = java.util.Arrays.asList("READ_ORG_BY_DOMAIN", "QUERY_QR_TOKEN",
            "ANONYMOUS_QUERY_GROUP_BY_TOKEN", "READ_APP_CONFIG", "READ_BOARD_BY_ACCESS_TOKEN", "QUERY_SSO_OPTION",
            "SEARCH_ORG_MEMBER", // sign-up asks whether the email has an account
            "SEND_VERIFICATION_CODE", "VERIFY_CODE", // a sign-in confirmed with a code
            "DECODE_EMAIL_TOKEN", "RESET_PASSWORD", // a password reset link
            "SEND_HTTP_REQUEST", // a portal's org page (an invitation link opened before sign-up)
            "GET_ANOYMOUS_USER", // a meeting link opened signed out: the guest's anonymous user
            "LOGIN"); // a sign-in with a token or code the server issued

    private void push(String requestId, JSONObject data) {
        ExtendedErrorCallback callback = callbacks.get(requestId);
        if (callback != null) {
            onMain(() -> callback.onUpdate(Response.success(requestId, data), requestId));
        }
    }

    /** Tells the subscribers of a list that one of its items was added, updated or deleted. */
    private void pushList(Node owner, String list, Node item, String operation) {
        if ("boards".equals(list) && hasFlag(nodes.get(item.str("board_id")), "is_temp")) {
            return; // a temporary board (the e-sign screens' scratch board) is in no one's chat list
        }
        for (Map.Entry<String, Sub> e : new ArrayList<>(subs.entrySet())) {
            if (owner.id.equals(e.getValue().node) && list.equals(e.getValue().property)) {
                JSONObject entry = entry(item);
                put(entry, "operation", operation);
                push(e.getKey(), put(new JSONObject(), list, new JSONArray().put(entry)));
            }
        }
    }

    private void pushEvent(String nodeId, JSONObject event) {
        for (Map.Entry<String, Sub> e : new ArrayList<>(subs.entrySet())) {
            if (e.getValue().property == null && e.getValue().node.equals(nodeId)) {
                push(e.getKey(), put(new JSONObject(), "event", new JSONArray().put(event)));
            }
        }
    }

    private static JSONObject event(String name) {
        return put(new JSONObject(), "name", name);
    }

    // =============================================================================================
    // the store

    private String newId(String prefix) {
        return prefix + (++lastId);
    }

    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private Node newNode(String prefix) {
        Node n = new Node(newId(prefix));
        nodes.put(n.id, n);
        return n;
    }

    /** A new item in a list of the owner, with the params as its properties; subscribers hear of it. */
    private Node addItem(Node owner, String list, JSONObject params) {
        Node item = newNode("i");
        item.parent = owner;
        item.list = list;
        long time = now();
        item.props.put("created_time", time);
        item.props.put("updated_time", time);
        item.props.put("sequence", (long) owner.list(list).size() + 1);
        if (!user.isEmpty()) {
            item.props.put("creator_id", user);
        }
        setProps(item, params);
        owner.list(list).put(item.id, item);
        pushList(owner, list, item, "ADD");
        return item;
    }

    private void setProps(Node n, JSONObject params) {
        if (params == null) {
            return;
        }
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = params.opt(key);
            if (v instanceof JSONArray) {
                JSONArray array = (JSONArray) v;
                boolean objects = array.length() > 0 && array.opt(0) instanceof JSONObject;
                if (objects) {
                    for (int i = 0; i < array.length(); i++) {
                        // an entry naming a step (step_id) changes it while it is in the list (is_deleted: removes it); a new one
                        // (no step_id, or "new-step") is added
                        JSONObject o = array.optJSONObject(i);
                        Node same = n.list(key).get(o.optString("step_id"));
                        if (!o.optString("assignee_user_id").isEmpty()) { // the user assigned is the step's user
                            put(put(o, "user_id", o.optString("assignee_user_id")), "assignee", o.optString("assignee_user_id"));
                        }
                        if (!o.has("step_id") || "new-step".equals(o.optString("step_id"))) {
                            addItem(n, key, o);
                        } else if (same != null && o.optBoolean("is_deleted")) {
                            delete(same);
                        } else if (same != null) {
                            setProps(same, o);
                            changed(same);
                        }
                    }
                    continue;
                }
                v = strings(array);
            } else if (v == JSONObject.NULL) {
                v = null;
            }
            if (v == null) {
                n.props.remove(key);
            } else {
                n.props.put(key, v);
            }
        }
    }

    /** After a change of the node: its list's subscribers hear of it, and so do those of the userboards of a board. */
    private void changed(Node n) {
        n.props.put("updated_time", now());
        if (n.parent != null) {
            pushList(n.parent, n.list, n, "UPDATE");
        }
        for (Node ub : userboards(n.id)) {
            pushList(ub.parent, ub.list, ub, "UPDATE");
        }
        if ("todos".equals(n.list) || "signatures".equals(n.list)) {
            actionItems(n);
        }
    }

    /**
     * A to-do waits for its assignee until completed; a sent sign file (20) for its signees who have not submitted (signed
     * in order: the next one): each has an item of their "action_items" (My actions) from then (enabled_time) until done.
     */
    private void actionItems(Node n) {
        List<String> waiting = new ArrayList<>();
        Node assignee = "todos".equals(n.list) && !Boolean.TRUE.equals(n.props.get("is_completed")) ? node(n.str("assignee")) : null;
        if (assignee != null) {
            waiting.add(assignee.str("user_id"));
        }
        boolean sent = "signatures".equals(n.list) && number(n.props.get("status")) == 20 && !Boolean.TRUE.equals(n.props.get("is_deleted"));
        for (Node sg : sent ? n.list("signee").values() : Collections.<Node>emptyList()) {
            if (!Boolean.TRUE.equals(sg.props.get("is_submitted")) && (waiting.isEmpty() || !"true".equals(n.str("sign_by_order")))) {
                waiting.add(sg.str("user_id"));
            }
        }
        for (Node item : new ArrayList<>(nodes.values())) {
            if ("action_items".equals(item.list) && n.id.equals(item.str("item_id")) && !waiting.remove(item.parent.id)) {
                delete(item);
            }
        }
        for (String id : waiting) {
            if (node(id) != null && node(id).parent == null) {
                addItem(node(id), "action_items", put(put(put(put(put(new JSONObject(), "board_id", n.parent.id), "inner_board_id", n.parent.id),
                        "item_id", n.id), "item_type", "todos".equals(n.list) ? "todo" : "signature"), "enabled_time", now()));
            }
        }
    }

    /**
     * A flow step's action (its base object) is done: the step is completed (20), and when it is the flow's last step
     * (by order number) the flow is completed (Workflow.status 20).
     */
    private void actionDone(Node base) {
        for (Node step : new ArrayList<>(nodes.values())) {
            if (!"steps".equals(step.list) || !base.id.equals(step.str("base_object")) || !"workflows".equals(step.parent.list)) {
                continue;
            }
            step.props.put("status", 20);
            changed(step);
            Node last = step;
            for (Node s : step.parent.list("steps").values()) {
                last = orderOf(s) > orderOf(last) ? s : last;
            }
            if (last == step) {
                step.parent.props.put("status", 20);
                changed(step.parent);
                changed(step.parent.parent); // the flow's board: its members' chat lists hear of it
            }
        }
    }

    private void delete(Node n) {
        if (n.parent != null) {
            n.parent.list(n.list).remove(n.id);
            pushList(n.parent, n.list, n, "DELETE");
            if ("users".equals(n.list) && n.parent.id.startsWith("b")) {
                // a member who leaves a board loses its userboard
                Node ub = userboard(n.parent, n.str("user_id"));
                if (ub != null) {
                    delete(ub);
                }
            }
        }
        for (Map<String, Node> items : new ArrayList<>(n.lists.values())) {
            for (Node child : new ArrayList<>(items.values())) {
                delete(child);
            }
        }
        if ("rosters".equals(n.list)) {
            // the core's copy of a roster who left is read (its id) by the roster list's subscribers, told on the main thread
            onMain(() -> nodes.remove(n.id));
        } else {
            nodes.remove(n.id);
        }
    }

    /** The userboards (items of users' board lists) that stand for the board. */
    private List<Node> userboards(String boardId) {
        List<Node> list = new ArrayList<>();
        for (Node n : nodes.values()) {
            // a user's boards and meets lists hold its userboards (its notifications and mentions also name a board_id)
            if (n.parent != null && n.parent.id.startsWith("u") && ("boards".equals(n.list) || "meets".equals(n.list))
                    && boardId.equals(n.props.get("board_id"))) {
                list.add(n);
            }
        }
        return list;
    }

    /** A node as a list entry: its id and properties, with those of the board or user it refers to. */
    private JSONObject entry(Node n) {
        JSONObject json = new JSONObject();
        if (n == null) {
            return json;
        }
        for (String ref : new String[]{"user_id", "board_id"}) {
            Node target = nodes.get(n.str(ref));
            if (target != null && target != n) {
                copy(target, json);
            }
        }
        copy(n, json);
        put(json, "id", n.id);
        put(json, "item_id", n.id);
        return json;
    }

    private void copy(Node n, JSONObject json) {
        for (Map.Entry<String, Object> e : n.props.entrySet()) {
            Object v = e.getValue();
            put(json, e.getKey(), v instanceof Collection ? new JSONArray((Collection<?>) v) : v);
        }
        if (n.lists.containsKey("users")) {
            put(json, "total_members", n.lists.get("users").size());
        }
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    private JSONArray entries(Collection<Node> list) {
        JSONArray array = new JSONArray();
        for (Node n : list) {
            array.put(entry(n));
        }
        return array;
    }

    private Node node(String id) {
        return empty(id) ? null : nodes.get(id);
    }

    private Node me() {
        return nodes.get(user);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** The org's routing channel (live chat channel, CREATE_ROUTING_CHANNEL) with that sequence, or null. */
    private Node routingChannel(long sequence) {
        Node org = node(orgId);
        for (Node channel : org == null ? Collections.<Node>emptyList() : org.list("routing_channels").values()) {
            Object seq = channel.props.get("sequence");
            if (seq instanceof Number && ((Number) seq).longValue() == sequence) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Whether the office is closed now by the org's office hours ({"weekdays": [{day_of_week, is_close, start_time,
     * end_time}]}, day by English name, its first three letters or ISO number; times HH:mm): closed on a day marked
     * is_close, outside its hours, or on a day not listed. No office hours: never closed.
     */
    private static boolean officeClosed(String officeHour) throws JSONException {
        JSONArray days = empty(officeHour) ? null : new JSONObject(officeHour).optJSONArray("weekdays");
        if (days == null || days.length() == 0) {
            return false;
        }
        java.time.DayOfWeek today = java.time.LocalDate.now().getDayOfWeek();
        String time = java.time.LocalTime.now().toString();
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            String name = day == null ? "" : day.optString("day_of_week").trim().toUpperCase(Locale.ROOT);
            if (name.isEmpty() || !(today.name().startsWith(name) && name.length() >= 3
                    || name.equals(String.valueOf(today.getValue())))) {
                continue;
            }
            String start = day.optString("start_time");
            String end = day.optString("end_time");
            return day.optBoolean("is_close") || !empty(start) && time.compareTo(start) < 0
                    || !empty(end) && time.compareTo(end) >= 0;
        }
        return true;
    }

    /** The user with that id, email or phone number. */
    private Node findUser(String key) {
        Node n = node(key);
        if (n != null && n.id.startsWith("u")) {
            return n;
        }
        String id = key == null ? null : accounts.get(key.trim().toLowerCase(Locale.ROOT));
        return id == null ? node(accounts.get(key)) : nodes.get(id);
    }

    private static List<String> param(JSONObject p, String key) {
        return strings(p.opt(key));
    }

    // =============================================================================================
    // boards

    /** A new board, with the signed-in user as its owner and a userboard in the user's list. */
    private Node newBoard(JSONObject params, String list) {
        Node board = newNode("b");
        long time = now();
        board.props.put("created_time", time);
        board.props.put("updated_time", time);
        board.props.put("last_feed_timestamp", time);
        board.props.put("owner", user);
        setProps(board, params);
        Node owner = join(board, me(), list);
        owner.props.put("is_owner", true);
        owner.props.put("access_type", 300); // the owner's access, read on the member (BoardUser) too
        userboard(board, user).props.put("is_owner", true);
        userboard(board, user).props.put("access_type", 300); // the owner's access (UserBinder.getAccessType)
        return board;
    }

    /** Makes the user a member of the board, with a userboard in the user's list. */
    private Node join(Node board, Node u, String list) {
        for (Node member : board.list("users").values()) {
            if (u.id.equals(member.props.get("user_id"))) {
                return member;
            }
        }
        JSONObject p = put(put(new JSONObject(), "user_id", u.id), "access_type", 200);
        Node member = addItem(board, "users", p);
        JSONObject ub = put(put(new JSONObject(), "board_id", board.id), "real_board_id", board.id);
        put(ub, "accessed_time", now());
        put(ub, "access_type", 200); // an editor unless the board's owner or invited as another
        addItem(u, list, ub);
        changed(board);
        return member;
    }

    private Node userboard(Node board, String userId) {
        for (Node ub : userboards(board.id)) {
            if (ub.parent.id.equals(userId)) {
                return ub;
            }
        }
        return null;
    }

    private JSONObject boardAnswer(Node board) {
        Node ub = userboard(board, user);
        JSONObject json = entry(ub != null ? ub : board);
        put(json, "board_id", board.id);
        return json;
    }

    /** Adds the users named by user_ids / emails / unique_ids / phone_nums to the board. */
    private void invite(Node board, JSONObject p, String list) throws Failure {
        // With the board's owner delegation on, a plain member's invite (not invite_directly) is held for the owner
        // or an owner delegate: the invitees wait as requesting users (requesting_user_status 10, no userboard) named
        // by a pending-invite feed (type 1110, status 10); the approver's invite of one lets that user in (20).
        boolean approver = approves(board);
        boolean hold = "boards".equals(list) && hasFlag(board, "is_owner_delegate_enabled") && !approver
                && !p.optBoolean("invite_directly");
        JSONArray held = new JSONArray();
        for (String key : new String[]{"user_ids", "emails", "unique_ids", "phone_nums", "cross_org_unique_ids"}) {
            for (String who : param(p, key)) {
                Node u = findUser(who);
                if (u == null) {
                    throw new Failure(404, "no such user: " + who);
                }
                Node waiting = null;
                for (Node m : board.list("users").values()) {
                    waiting = u.id.equals(m.props.get("user_id")) ? m : waiting;
                }
                if (hold && waiting == null) {
                    held.put(addItem(board, "users", put(put(new JSONObject(), "user_id", u.id), "requesting_user_status", 10)).id);
                    continue;
                }
                boolean already = waiting != null && number(waiting.props.get("requesting_user_status")) != 10;
                if (waiting != null && number(waiting.props.get("requesting_user_status")) == 10) {
                    if (!approver) {
                        continue;
                    }
                    admit(board, waiting, u, list);
                }
                Node member = join(board, u, list);
                if (p.has("access_type") && !already) { // a member already keeps their access (the owner stays 300)
                    member.props.put("access_type", p.opt("access_type"));
                    userboard(board, u.id).props.put("access_type", p.opt("access_type"));
                }
                if (!u.id.equals(user) && "meets".equals(list) && member.props.get("status") == null) {
                    member.props.put("status", 10); // an invited attendee stays pending (10) until their RSVP
                    userboard(board, u.id).props.put("status", 10);
                }
                if (!u.id.equals(user) && "boards".equals(list)) {
                    // the invitee is told who invited them into which chat (a BIRMM notification of the user)
                    Node inviter = me();
                    addItem(u, "user_notifications", put(put(put(new JSONObject(), "type", "BIRMM"), "board_id", board.id), "texts",
                            new JSONArray().put((inviter.str("first_name") + " " + inviter.str("last_name")).trim()).put(board.str("name"))));
                }
                            }
        }
        if (held.length() > 0) {
            // the members see the held invite in the chat; the approver lists it (status 10 pending)
            Node f = addItem(board, "comments", put(put(put(put(new JSONObject(), "type", 1110), "status", 10),
                    "actor", user), "effected_users", held));
            feed(board, "comment_id", f.id);
        }
    }

    /** The signed-in user may let invitees in: the board's owner (access 300) or an owner delegate. */
    private boolean approves(Node board) {
        for (Node m : board.list("users").values()) {
            if (user.equals(m.props.get("user_id")) && (hasFlag(m, "is_owner") || hasFlag(m, "is_owner_delegate"))) {
                return true;
            }
        }
        Node ub = userboard(board, user);
        return ub != null && number(ub.props.get("access_type")) == 300;
    }

    /** A requesting user let in by the approver: a member now, and its pending-invite feeds approved. */
    private void admit(Node board, Node waiting, Node u, String list) {
        waiting.props.put("requesting_user_status", 20);
        addItem(u, list, put(put(put(put(new JSONObject(), "board_id", board.id), "real_board_id", board.id),
                "accessed_time", now()), "access_type", 200));
        changed(waiting);
        for (Node f : board.list("comments").values()) {
            if (number(f.props.get("type")) == 1110 && strings(f.props.get("effected_users")).contains(waiting.id)) {
                f.props.put("status", 20);
                f.props.put("owner_delegate", user);
                changed(f);
            }
        }
        changed(board);
    }

    private Node meetByKey(String key) throws Failure {
        for (Node n : nodes.values()) {
            if (n.parent == null && !empty(key) && key.equals(n.props.get("meet_key"))) {
                return n;
            }
        }
        throw new Failure(404, "no such meet");
    }

    /** The boards of a list of the user: userboards, newest feed first. */
    private List<Node> boardsOf(String list, long before) {
        List<Node> boards = new ArrayList<>();
        Node u = me();
        for (Node ub : u.list(list).values()) {
            if (before <= 0 || number(value(ub, "last_feed_timestamp", 0)) < before) {
                boards.add(ub);
            }
        }
        Collections.sort(boards, (a, b) -> Long.compare(number(value(b, "last_feed_timestamp", 0)),
                number(value(a, "last_feed_timestamp", 0))));
        return boards;
    }

    private JSONObject boards(List<Node> list) {
        return put(new JSONObject(), "boards", entries(list));
    }

    // =============================================================================================
    // files

    /** Keeps a copy of the app's file in the store's own directory (the app's cache dir), and gives its path. */
    private String store(String path) throws Failure {
        if (empty(path)) {
            return "";
        }
        // A picked file's uri is sent as its path (FileImportInteractorImpl.uploadUriFile): file:// names a file too,
        // content:// a file its provider opens.
        boolean content = path.startsWith("content:");
        File from = path.startsWith("file:") ? new File(java.net.URI.create(path)) : new File(path);
        if (!content && !from.isFile()) {
            throw new Failure(404, "no such file: " + path);
        }
        if (context == null) {
            context = core.AppContext.getContext();
        }
        File dir = new File(context.getCacheDir(), "server-store");
        File to = new File(dir, newId("f") + "_" + from.getName());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new Failure(500, "cannot store " + path);
        }
        try (InputStream in = content ? context.getContentResolver().openInputStream(android.net.Uri.parse(path)) : new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new Failure(500, e.getMessage());
        }
        return to.getAbsolutePath();
    }

    private JSONObject addFile(Node board, Request r) throws Failure, JSONException {
        JSONObject p = new JSONObject(r.getDetails().toString());
        for (String key : new String[]{"path", "thumbnail_path", "background_path", "original_path"}) {
            if (p.has(key)) {
                p.put(key, store(p.optString(key)));
            }
        }
        Node folder = node(r.getTarget("folder"));
        Node file = addItem(folder != null ? folder : board, "files", p);
        Node page = addItem(file, "pages", null);
        for (String key : new String[]{"type", "width", "height", "path", "thumbnail_path", "background_path", "url"}) {
            if (p.has(key)) {
                page.props.put(key.equals("path") ? "original_path" : key, p.opt(key));
            }
        }
        page.props.put("file", file.id);
        // A picture's page is drawn from the picture itself (its background image).
        if (!page.props.containsKey("background_path") && file.str("path") != null
                && file.str("path").toLowerCase().matches(".*\\.(png|jpe?g|gif|webp)")) {
            page.props.put("background_path", file.str("path"));
        }
        file.props.put("first_page", page.id);
        file.props.put("resource", file.str("path"));
        // The stored upload is the file's original resource (Document2.getOriginalResource: share, download).
        Node resource = addItem(board, "resources", new JSONObject().put("name", file.str("name")).put("path", file.str("path"))
                .put("resource_file", file.id));
        file.props.put("original_resource", resource.id);
        // Stored and processed at once: the file is whole on the server (Document2.isServerFile).
        file.props.put("is_server_file", true);
        feed(board, "file_id", file.id);
        JSONObject data = entry(file);
        data.put("file_id", file.id).put("fd", file.id).put("pages", new JSONArray().put(entry(page)));
        return data;
    }

    /** The file's feed (type 200, pages created): a message of the chat, listing the file's pages. */
    private void fileFeed(Node board, Node file) throws JSONException {
        Node fileFeed = addItem(board, "comments", new JSONObject().put("user_id", user).put("roster_id", user).put("actor", user)
                .put("type", 200).put("file_id", file.id).put("file", file.id).put("first_page", file.str("first_page")));
        for (Node page : file.list("pages").values()) {
            fileFeed.list("pages").put(page.id, page);
        }
    }

    /** A board's feed moved on: its userboards show the new time, and the others' unread count grows. */
    private void feed(Node board, String key, String id) {
        long time = now();
        board.props.put("last_feed_timestamp", time);
        board.props.put("last_feed", id);
        for (Node ub : userboards(board.id)) {
            ub.props.put("last_feed_timestamp", time);
            if (!ub.parent.id.equals(user)) {
                ub.props.put("feed_unread_count", number(ub.props.get("feed_unread_count")) + 1);
            }
        }
        changed(board);
    }

    // =============================================================================================
    // the requests

    private JSONObject handle(Request r, ErrorCallback callback) throws Failure, JSONException {
        String type = r.getType();
        JSONObject p = r.getDetails();
        Node container = node(r.getObjectId());
        Node item = node(r.getItemId());
        switch (type) {
            // ---- session and account ----
            case "LOGOUT":
            case "LOGOUT_WITH_NOFITICATION":
                signOut();
                return new JSONObject();
            case "LOGIN": { // a token or code the server issued to an account (issueSignInToken, GET_ACCESS_TOKEN) signs it in
                String id = null;
                for (String key : new String[]{"access_token", "auth_code", "user_code", "pin"}) {
                    if (id == null && !empty(p.optString(key))) {
                        id = tokens.get(p.optString(key));
                    }
                }
                if (id == null || !passwords.containsKey(id)) {
                    throw new Failure(401, "The sign-in token is not valid");
                }
                signIn(id, null);
                return entry(nodes.get(id));
            }
            case "CHANGE_PASSWORD":
                if (!Objects.equals(passwords.get(user), p.optString("old_password"))) {
                    throw new Failure(401, "wrong password");
                }
                passwords.put(user, p.optString("new_password"));
                return new JSONObject();
            case "VERIFY_PASSWORD":
                if (!Objects.equals(passwords.get(user), p.optString("password"))) {
                    throw new Failure(401, "wrong password");
                }
                return new JSONObject();
            case "GET_ACCESS_TOKEN":
            case "CREATE_JWT":
            case "CREATE_QR_TOKEN":
            case "CREATE_UPDATE_INVITATION_TOKEN":
            case "CREATE_BOARD_VIEW_TOKEN": {
                String token = UUID.randomUUID().toString();
                tokens.put(token, container != null ? container.id : user);
                JSONObject answer = new JSONObject().put("access_token", token).put("token", token).put("qr_token", token)
                        .put("invitation_token", token).put("view_token", token);
                if (type.equals("CREATE_BOARD_VIEW_TOKEN") && container != null && item == null) {
                    // a board's view token is an item of its view_tokens (the share options read and update member_only)
                    answer.put("id", addItem(container, "view_tokens", new JSONObject().put("token", token)
                            .put("is_share_token", p.optBoolean("is_share_token")).put("member_only", p.optBoolean("member_only"))).id);
                }
                return answer;
            }
            case "READ_BOARD_BY_ACCESS_TOKEN":
            case "QUERY_QR_TOKEN":
            case "ANONYMOUS_QUERY_GROUP_BY_TOKEN": {
                Node n = node(tokens.get(p.optString("access_token", p.optString("token"))));
                if (n == null) {
                    throw new Failure(404, "no such token");
                }
                if ("QUERY_QR_TOKEN".equals(type) && !orgId.isEmpty()) {
                    // a member's QR code: the org's entry of that member (GroupMember reads its role and user_id)
                    for (Node m : nodes.get(orgId).list("group_users").values()) {
                        if (m.str("user_id").equals(n.id)) {
                            return entry(n).put("group_id", orgId).put("group_user_id", m.id);
                        }
                    }
                }
                return entry(n).put("group_id", orgId).put("group_user_id", n.id).put("board_id", n.id);
            }
            case "SUBSCRIBE_USER":
                subs.put(r.getRequestId(), new Sub(user, null));
                return entry(me());
            case "SUBSCRIBE_GROUP":
                subs.put(r.getRequestId(), new Sub(r.getObjectId(), null));
                return new JSONObject().put("event", new JSONArray().put(event("GROUP_SUBSCRIBED")));
            case "SUBSCRIBE_MEET_JOIN_STATUS":
            case "SUBSCRIBE_PERSONAL_MEET_ROOM": {
                Node meet = meetByKey(p.optString("meet_key"));
                subs.put(r.getRequestId(), new Sub(meet.id, null));
                return boardAnswer(meet);
            }
            case "UNSUBSCRIBE_USER":
            case "UNSUBSCRIBE_USER_AUDIT_LOG":
            case "UNSUBSCRIBE_GROUP":
            case "UNSUBSCRIBE_MEET_JOIN_STATUS":
            case "UNSUBSCRIBE_PERSONAL_MEET_ROOM":
                subs.remove(r.getRequestId());
                return new JSONObject();
            case "GET_AI_TOKEN":
            case "READ_APP_CONFIG":
                throw new Failure(404, "no such service");
            case "SEND_HTTP_REQUEST":
                if (p.optString("payload").contains("GROUP_REQUEST_READ") && !orgId.isEmpty()) {
                    // the portal's page of its org (GroupManager reads {"object":{"group":{...}}}), with the support address
                    // its admin set (MockGroup.getSupportEmail reads support.user.email)
                    return new JSONObject().put("content", new JSONObject().put("object",
                            new JSONObject().put("group", entry(nodes.get(orgId)).put("id", orgId).put("support",
                                    new JSONObject().put("user", new JSONObject().put("email", nodes.get(orgId).str("support_email")))))).toString());
                }
                throw new Failure(404, "not served: " + p.optString("url"));
            case "GET_USER_ROLE":
            case "USER_KEEP_ALIVE":
            case "QUERY_ACCOUNT_STATUS":
                return entry(me());
            case "GET_ANOYMOUS_USER":
                if (user.isEmpty()) {
                    // someone not signed in (a meeting link's guest): an anonymous user of their own, whose requests
                    // are answered as theirs; the app stays signed out (sync state NONE) and clearSession ends it
                    Node guest = newNode("u");
                    guest.props.put("is_anonymous", true);
                    user = guest.id;
                }
                return new JSONObject().put("user_id", user);
            case "SEND_VERIFICATION_CODE":
                sendCode(accountKey(p.optString("email"), p.optString("phone_number")));
                return new JSONObject();
            case "DECODE_EMAIL_TOKEN": { // the user a reset link was mailed to
                Node u = node(resetTokens.get(p.optString("token")));
                if (u == null) {
                    throw new Failure(404, "no such token");
                }
                return entry(u).put("id", u.id).put("org_id", orgId);
            }
            case "RESET_PASSWORD": { // with the reset link's token: the new password, and the token is used up
                String id = resetTokens.get(p.optString("token"));
                if (id == null || !id.equals(accounts.get(accountKey(p.optString("email"), p.optString("phone_number"))))) {
                    throw new Failure(404, "no such token");
                }
                resetTokens.remove(p.optString("token"));
                passwords.put(id, p.optString("password"));
                return new JSONObject();
            }
            case "VERIFY_CODE": { // the code sent to the email or phone: confirms the account's next sign-in
                String account = accountKey(p.optString("email"), p.optString("phone_number"));
                if (account.isEmpty() || !p.optString("verification_code").equals(sentCodes.get(account))) {
                    throw new Failure(400, "invalid verification code");
                }
                sentCodes.remove(account);
                String id = accounts.get(account);
                if (id != null) {
                    codeConfirmed.add(id);
                }
                return new JSONObject().put("user_id", id == null ? "" : id);
            }

            // ---- org ----
            case "READ_ORG_BY_DOMAIN":
            case "READ_ORG_BY_ACCOUNT":
            case "QUERY_SSO_OPTION": // one portal; its identity providers when the org set them up (setOrgSetting)
                if (orgId.isEmpty()) {
                    throw new Failure(404, "no org");
                }
                return entry(nodes.get(orgId)).put("org_id", orgId);
            case "READ_OFFICE_HOUR": {
                if (orgId.isEmpty()) {
                    throw new Failure(404, "no org");
                }
                // the org's office hours (office_hour) say whether the office is open now: status 60 is closed
                Node org = nodes.get(orgId);
                JSONObject answer = entry(org).put("org_id", orgId);
                return officeClosed(org.str("office_hour")) ? answer.put("status", 60) : answer;
            }
            case "SEARCH_ORG_MEMBER":
                return searchMembers(container, item, p);
            case "CREATE_PIN": {
                // a pin of an item of the board: the board's pins list holds it, the item reads as pinned (its pin)
                JSONObject made = generic(r, container, item);
                Node pinned = node(p.optString("base_object"));
                if (pinned != null) {
                    pinned.props.put("pin", made.optString("pin_id"));
                    changed(pinned);
                    if ("comments".equals(pinned.list)) {
                        // a message is its own feed: the pin's feed opens it (the pinned list's tap)
                        node(made.optString("pin_id")).props.put("feed", pinned.id);
                    }
                }
                return made;
            }
            case "DELETE_PIN": {
                Node pinned = node(p.optString("base_object"));
                if (pinned == null || container == null) {
                    return generic(r, container, item);
                }
                for (Node pin : new ArrayList<>(container.list("pins").values())) {
                    if (pinned.id.equals(pin.str("base_object"))) {
                        delete(pin);
                    }
                }
                pinned.props.remove("pin");
                changed(pinned);
                return new JSONObject();
            }
            case "USER_REMOVE_NOTIFICATIONS":
                if (p.has("before_time")) {
                    // "clear": every notification of the user up to that time
                    for (Node n : new ArrayList<>(me().list("user_notifications").values())) {
                        if (number(n.props.get("created_time")) <= p.optLong("before_time")) {
                            delete(n);
                        }
                    }
                    return new JSONObject();
                }
                return generic(r, container, item);

            // ---- boards ----
            case "ACD_SR_CREATE_REQUEST": // a new request is open (acd_sr_status 10)
                return boardAnswer(newBoard(put(new JSONObject(p.toString()), "acd_sr_status", 10), "boards"));
            case "CREATE_BOARD":
            case "CREATE_TEMP_BOARD":
                return boardAnswer(newBoard(p, "boards"));
            case "DUPLICATE_BOARD": {
                // a new board of the user under the new name, holding copies of the source board's items the request
                // asks for (duplicate_with_transactions, of the kinds filter_types names)
                Node source = node(p.optString("id"));
                if (source == null) {
                    throw new Failure(404, "no such board");
                }
                Node copy = newBoard(put(new JSONObject(), "name", p.optString("name")), "boards");
                if (p.optBoolean("duplicate_with_transactions")) {
                    duplicateItems(source, copy, param(p, "filter_types"), p.optBoolean("set_assignee_to_owner"));
                }
                return boardAnswer(copy);
            }
            case "CREATE_CONVERSATION":
            case "CREATE_LOCAL_BOARD":
            case "CREATE_SOCIAL_CONNECTION": {
                if (user.equals(p.optString("peer_user_id"))) {
                    throw new Failure(400, "no direct chat with oneself");
                }
                JSONObject made = put(new JSONObject(), "is_conversation", true);
                if (type.equals("CREATE_SOCIAL_CONNECTION")) {
                    put(made, "social_type", p.optInt("type")); // the channel the client chat goes over
                }
                if (p.optBoolean("is_acd") && routingChannel(p.optLong("routing_channel")) != null) {
                    // a live chat (ACD) board of one of the org's routing channels (on another channel: a plain chat)
                    put(put(made, "is_acd", true), "routing_channel", p.optLong("routing_channel"));
                }
                Node board = newBoard(made, "boards");
                invite(board, p, "boards");
                Node peer = findUser(p.optString("peer_user_id", p.optString("user_id")));
                if (peer != null) {
                    join(board, peer, "boards");
                }
                if (made.optBoolean("is_acd")) {
                    pushList(me(), "acd_boards", userboard(board, user), "ADD"); // the user's live chats list holds it now
                }
                return boardAnswer(board);
            }
            case "GET_CONVERSATION":
                return boards(conversationsWith(param(p, "user_ids")));
            case "GET_RELATION_BINDER": {
                JSONArray users = new JSONArray();
                for (String id : param(p, "user_ids")) {
                    JSONArray found = new JSONArray();
                    for (Node ub : conversationsWith(Collections.singletonList(id))) {
                        found.put(entry(ub));
                    }
                    users.put(new JSONObject().put("user_id", id).put("boards", found));
                }
                return new JSONObject().put("users", users);
            }
            case "BOARD_INVITE":
            case "MEET_INVITE":
            case "MEET_INVITE_IN_MEET": {
                Node board = container != null ? container : node(r.getTarget("binder"));
                if (board == null) {
                    throw new Failure(404, "no such board");
                }
                invite(board, p, board.props.containsKey("meet_key") ? "meets" : "boards");
                return new JSONObject();
            }
            case "ACCEPT_BOARD":
            case "SYNC_LOCAL_BOARD": {
                Node board = node(p.optString("id", r.getObjectId()));
                if (board == null) {
                    throw new Failure(404, "no such board");
                }
                join(board, me(), "boards");
                return boardAnswer(board);
            }
            case "QUERY_USERBOARDS": {
                List<String> ids = param(p, "board_ids");
                List<Node> found = new ArrayList<>();
                for (Node ub : boardsOf("boards", 0)) {
                    if (ids.contains(ub.str("board_id")) || ids.contains(ub.id)) {
                        found.add(ub);
                    }
                }
                return boards(found);
            }
            case "READ_USERBOARD_BY_PAGINATION":
            case "READ_ARCHIVED_USERBOARD_BY_PAGINATION": {
                boolean archived = type.contains("ARCHIVED");
                List<Node> page = new ArrayList<>();
                for (Node ub : boardsOf("boards", p.optLong("page_start"))) {
                    if (hasFlag(ub, "is_archive") == archived && !hasFlag(nodes.get(ub.str("board_id")), "is_temp")
                            && page.size() < p.optInt("page_size", Integer.MAX_VALUE)) {
                        page.add(ub);
                    }
                }
                return boards(page);
            }
            case "RETRIEVE_SHARED_BOARDS": {
                List<Node> shared = new ArrayList<>();
                for (Node ub : boardsOf("boards", 0)) {
                    Node board = node(ub.str("board_id"));
                    for (Node m : board == null ? Collections.<Node>emptyList() : board.list("users").values()) {
                        if (m.str("user_id").equals(p.optString("user_id"))) {
                            shared.add(ub);
                        }
                    }
                }
                return boards(shared);
            }
            case "READ_CONTENT_LIBRARY_BOARDS": {
                // The org's content-library boards (each as its board id and its own id, and whether it is the default one);
                // they hold no boards of their own
                JSONArray result = new JSONArray();
                for (Node entry : p.has("parent_board_id") ? Collections.<Node>emptyList() : orgContentLibrary().values()) {
                    Node board = node(entry.str("board_id"));
                    result.put(new JSONObject().put("board_id", board.id).put("inner_board_id", board.id)
                            .put("is_default", hasFlag(board, "is_default")));
                }
                return new JSONObject().put("result", result);
            }
            case "USE_WORKFLOW_TEMPLATE":
                return boardAnswer(useTemplate(p));
            case "UPDATE_BOARD":
                if (p.has("share_link") && container != null && container.str("share_link_id").isEmpty()) {
                    // the board's share link gets its short id (Board.getShareLinkId; the app shares .../w?id=...)
                    container.props.put("share_link_id", UUID.randomUUID().toString().substring(0, 8));
                }
                return generic(r, container, item);
            case "DELETE_TEMP_BOARD":
                for (Node ub : boardsOf("boards", 0)) {
                    Node board = node(ub.str("board_id"));
                    if (board != null && hasFlag(board, "is_temp")) {
                        delete(ub);
                        delete(board);
                    }
                }
                return new JSONObject();
            case "DELETE_BOARD":
            case "DELETE_LOCAL_BOARD": {
                // the board named, else the request's own (BinderController.delete: a new action's temporary board)
                Node board = node(p.optString("object_id", p.optString("board_id", r.getObjectId())));
                if (board == null) {
                    throw new Failure(404, "no such board");
                }
                for (Node ub : userboards(board.id)) {
                    delete(ub);
                }
                delete(board);
                return new JSONObject();
            }
            case "ARCHIVE_BOARD": {
                for (String id : param(p, "boards")) {
                    Node ub = node(id) != null && node(id).parent != null ? node(id) : userboard(nodes.get(id), user);
                    if (ub != null) {
                        ub.props.put("is_archive", p.optBoolean("is_archive"));
                        // the timeline holds the chats that are not archived: archiving takes one out, unarchiving puts it back
                        ub.props.put("updated_time", now());
                        pushList(ub.parent, ub.list, ub, p.optBoolean("is_archive") ? "DELETE" : "ADD");
                    }
                }
                return new JSONObject().put("boards", p.optJSONArray("boards"));
            }
            case "FAVORITE_BOARD":
            case "UNFAVORITE_BOARD":
                return setAndAnswer(target(r), "is_favorite", type.startsWith("FAVORITE"));
            case "USER_CLEAR_USERBOARD_UNREAD_BADGE":
            case "USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE": {
                List<String> ids = new ArrayList<>(param(p, "userboard_ids"));
                ids.addAll(param(p, "userboard_id"));
                for (String id : ids) {
                    Node ub = node(id);
                    if (ub != null) {
                        ub.props.put("feed_unread_count", 0L);
                        ub.props.put("accessed_time", now());
                        changed(ub);
                    }
                }
                return new JSONObject();
            }
            case "QUERY_BOARD_USER": {
                Node board = container;
                for (Node m : board == null ? Collections.<Node>emptyList() : board.list("users").values()) {
                    if (m.str("user_id").equals(p.optString("user_id"))) {
                        return entry(m);
                    }
                }
                throw new Failure(404, "not a member");
            }

            // ---- chat ----
            case "ACD_SR_LEAVE_MESSAGE": {
                // a message left outside office hours: the temp live-chat board with the to-do that holds it goes to the
                // routing channel's agents as a left message (tag API_Is_ACD_Leave_Message), a request open for them (10)
                Node board = node(p.optString("temp_board_id"));
                Node todo = null;
                for (Node t : board == null ? Collections.<Node>emptyList() : board.list("todos").values()) {
                    Object seq = t.props.get("sequence");
                    if (seq instanceof Number && ((Number) seq).longValue() == p.optLong("todo_sequence")) {
                        todo = t;
                    }
                }
                if (todo == null) {
                    throw new Failure(404, "no such to-do");
                }
                board.props.put("routing_channel", p.optLong("routing_channel"));
                board.props.put("acd_sr_status", 10);
                addItem(board, "tags", new JSONObject().put("key", "API_Is_ACD_Leave_Message").put("value", "true"));
                changed(board);
                return new JSONObject().put("board_id", board.id).put("todo_sequence", todo.props.get("sequence"));
            }
            case "CREATE_COMMENT": {
                Node board = container != null ? container : node(p.optString("temp_board_id"));
                if (board == null) {
                    throw new Failure(404, "no such board");
                }
                // A chat message is a comment feed (type 102) whose board_comment is itself.
                // the feed models read who sent it as "actor" (and by email as "sender_email", FeedInfo.getSenderEmail)
                JSONObject comment = new JSONObject(p.toString()).put("user_id", user).put("roster_id", user).put("actor", user).put("type", 102)
                        .put("sender_email", node(user).str("email"));
                // a voice message (its media the recording sent as path, media_duration long): stored, the message has media
                if (p.has("path")) {
                    comment.put("path", store(p.optString("path"))).put("has_media", true);
                    comment.put("media_path", comment.get("path")); // what a member's player downloads (MediaItem.ensureMediaPath)
                }
                Node n = addItem(board, "comments", comment);
                n.props.put("board_comment", n.id);
                feed(board, "comment_id", n.id);
                for (String who : param(p, "mentioned_user_ids")) {
                    // each member mentioned (the chat names them by display name) gets a mention of the message
                    for (Node m : board.list("users").values()) {
                        Node u = node(m.str("user_id"));
                        if (u != null && !u.id.equals(user)
                                && (who.equals(u.id) || who.equals((u.str("first_name") + " " + u.str("last_name")).trim()))) {
                            addItem(u, "mentionmes", new JSONObject().put("board_id", board.id).put("last_feed", n.id)
                                    .put("feed_sequence", n.props.get("sequence")));
                        }
                    }
                }
                return entry(n).put("comment_id", n.id);
            }
            case "UPDATE_COMMENT": {
                if (!p.has("reaction")) {
                    return generic(r, container, item);
                }
                // a reaction: the signed-in user's reactions to the message become the text given (none when empty)
                Node message = target(r);
                if (message == null) {
                    throw new Failure(404, "no such message");
                }
                JSONArray reactions = new JSONArray();
                JSONArray before = new JSONArray(message.str("all_reactions").isEmpty() ? "[]" : message.str("all_reactions"));
                for (int i = 0; i < before.length(); i++) {
                    if (!user.equals(before.getJSONObject(i).optString("actor_user_id"))) {
                        reactions.put(before.getJSONObject(i));
                    }
                }
                if (!p.optString("reaction").isEmpty()) {
                    reactions.put(new JSONObject().put("text", p.optString("reaction")).put("actor_user_id", user).put("timestamp", now()));
                }
                return setAndAnswer(message, "all_reactions", reactions.toString());
            }
            case "CREATE_POSITION_COMMENT": {
                // A comment placed on a page (x, y, text) or a media comment (url): one of the page's position comments.
                if (item == null) {
                    throw new Failure(404, "no such page");
                }
                return entry(addItem(item, "position_comments", new JSONObject(p.toString()).put("user_id", user)));
            }
            case "CREATE_PAGE_ELEMENT": {
                // An annotation drawn on a page (its svg_tag): one of the page's elements.
                if (item == null) {
                    throw new Failure(404, "no such page");
                }
                return entry(addItem(item, "elements", new JSONObject(p.toString()).put("user_id", user)));
            }
            case "CREATE_FILE":
            case "UPLOAD_ORIGINAL_FILE": {
                Node board = container;
                if (board == null) {
                    throw new Failure(404, "no such board");
                }
                JSONObject made = addFile(board, r);
                // an upload, or a file made with the feed flag (a clip, a photo), is posted as a file message unless suppressed
                if (("UPLOAD_ORIGINAL_FILE".equals(type) || r.getFlag("feed")) && !p.optBoolean("supress_feed")) {
                    fileFeed(board, node(made.optString("file_id")));
                }
                return made;
            }
            case "CREATE_BOARD_SIGNATURE": {
                // A sign file made from the board's file (file_id): named name, the file's pages copied; its signees and fields come later (BATCH_UPDATE_*).
                Node source = node(p.optString("file_id"));
                if (container == null || source == null) {
                    throw new Failure(404, source == null ? "no such file" : "no such board");
                }
                Node sign = addItem(container, "signatures", new JSONObject().put("name", p.optString("name", source.str("name")))
                        .put("creator", user).put("original_resource", source.id).put("status", 0));
                for (Node page : source.list("pages").values()) {
                    Node pageCopy = addItem(sign, "pages", null);
                    for (Map.Entry<String, Object> e : page.props.entrySet()) {
                        pageCopy.props.putIfAbsent(e.getKey(), e.getValue());
                    }
                    pageCopy.props.put("file", sign.id);
                    if (page.id.equals(source.str("first_page"))) {
                        sign.props.put("first_page", pageCopy.id);
                    }
                }
                return entry(sign).put("signature_id", sign.id);
            }
            case "COPY_BOARD_SIGNATURE": {
                // The board's sign file (signature_id) copied into to_board_id (a copy to prepare there): its pages,
                // fields (elements) and signees with the fields they fill; answers the copy's id as signature_id.
                Node source = node(p.optString("signature_id"));
                Node to = node(p.optString("to_board_id"));
                if (source == null || to == null) {
                    throw new Failure(404, source == null ? "no such sign file" : "no such board");
                }
                Node copy = addItem(to, "signatures", new JSONObject(source.props).put("original_resource", source.id));
                Map<String, String> copied = new HashMap<>();
                for (String list : new String[]{"pages", "elements", "signee"}) {
                    for (Node n : source.list(list).values()) {
                        Node c = addItem(copy, list, new JSONObject(n.props));
                        copied.put(n.id, c.id);
                        for (Node field : n.list("elements").values()) {
                            if (copied.containsKey(field.id)) {
                                c.list("elements").put(copied.get(field.id), node(copied.get(field.id)));
                            }
                        }
                    }
                }
                for (Node n : copy.list("pages").values()) {
                    n.props.put("file", copy.id);
                }
                for (Node n : copy.list("elements").values()) {
                    n.props.put("page_id", copied.getOrDefault(n.str("page_id"), n.str("page_id")));
                }
                copy.props.put("first_page", copied.getOrDefault(source.str("first_page"), ""));
                return entry(copy).put("signature_id", copy.id);
            }
            case "UPDATE_BOARD_SIGNATURE": {
                // A sign file sent (status 20, in progress; 30 is completed): its signees are asked to sign; the chat gets the
                // FEED_SIGNATURE_STATUS_UPDATE feed (1200) of the sign file, its first page, and its flow (base object the sign file, type 50).
                Node decliner = null; // status 40: the caller's signee declines it
                for (Node sg : item == null || p.optInt("status") != 40 ? Collections.<Node>emptyList() : item.list("signee").values()) {
                    if (user.equals(sg.str("user_id"))) {
                        decliner = sg;
                    }
                }
                if (item != null && p.optInt("status") == 40 && decliner == null) {
                    throw new Failure(403, "not a signer of this sign file");
                }
                JSONObject made = generic(r, container, item);
                if (item != null && container != null && p.optInt("status") == 20) {
                    for (Node m : container.list("users").values()) {
                        if (user.equals(m.str("user_id"))) {
                            item.props.put("actor", m.id); // who acted last on it (the sender; FeedInfo.getActor of its feed)
                        }
                    }
                    Node flow = addItem(container, "flows", new JSONObject().put("board_id", container.id)
                            .put("base_object", item.id).put("base_object_type", 50));
                    Node signFeed = addItem(container, "comments", new JSONObject().put("user_id", user).put("roster_id", user).put("actor", user).put("type", 1200)
                            .put("feed_signature_file", item.id).put("first_page", item.str("first_page")).put("flow", flow.id));
                    for (Node page : item.list("pages").values()) {
                        signFeed.list("pages").put(page.id, page); // the feed lists the sign file's pages (as a file's feed does)
                    }
                    feed(container, "signature_id", item.id);
                }
                if (item != null && container != null && p.optInt("status") == 40) {
                    // The signer declines it (BinderController.updateMemberInfo): its signee keeps the reason (msg, Submission.getMessage);
                    // the chat gets the FEED_SIGNATURE_STATUS_UPDATE feed naming that signee (feed_signature_signee) and the signer as actor.
                    item.props.remove("msg");
                    Node signee = decliner;
                    signee.props.put("msg", p.optString("msg"));
                    changed(signee);
                    for (Node m : container.list("users").values()) {
                        if (user.equals(m.str("user_id"))) {
                            item.props.put("actor", m.id);
                        }
                    }
                    Node declineFeed = addItem(container, "comments", new JSONObject().put("user_id", user).put("roster_id", user).put("actor", user).put("type", 1200)
                            .put("feed_signature_file", item.id).put("feed_signature_signee", signee.id).put("first_page", item.str("first_page")));
                    for (Node page : item.list("pages").values()) {
                        declineFeed.list("pages").put(page.id, page);
                    }
                    for (Node flow : container.list("flows").values()) {
                        if (item.id.equals(flow.str("base_object"))) {
                            declineFeed.props.put("flow", flow.id); // the sign file's flow lists it (its activity)
                        }
                    }
                    feed(container, "signature_id", item.id);
                }
                return made;
            }
            case "DELETE_BOARD_SIGNATURE": {
                // The owner deletes a sign file (BinderController.deleteSignatureFile): it leaves the board's sign files, still read
                // (is_deleted, its status) by the messages that name it; the chat gets the FEED_SIGNATURE_DELETE feed (1201) with its name.
                if (item == null || container == null || item.parent != container) {
                    throw new Failure(404, "no such sign file");
                }
                item.props.put("is_deleted", true);
                container.list(item.list).remove(item.id);
                pushList(container, item.list, item, "DELETE");
                actionItems(item); // its signees' action items go with it
                addItem(container, "comments", new JSONObject().put("user_id", user).put("roster_id", user).put("actor", user).put("type", 1201)
                        .put("feed_signature_file", item.id).put("signature_name", item.str("name")));
                feed(container, "signature_id", item.id);
                return new JSONObject();
            }
            case "LOCAL_UPDATE_SIGNATURE_ELEMENT": {
                // A signer fills a field of a sign file (SignatureInteractorImpl.updateSignatureElement2): its svg tag, signed (is_signed).
                if (item == null) {
                    throw new Failure(404, "no such element");
                }
                item.props.put("svg_tag", p.optString("svg_tag"));
                item.props.put("is_signed", p.optBoolean("is_signed"));
                changed(item);
                for (Node sign = item.parent; sign != null; sign = sign.parent) {
                    for (Node sg : sign.lists.containsKey("signee") ? sign.list("signee").values() : Collections.<Node>emptyList()) {
                        if (sg.list("elements").containsKey(item.id)) {
                            changed(sg); // its signee's signed count
                        }
                    }
                }
                return entry(item);
            }
            case "SUBMIT_SIGNATURE": {
                // The signer submits the sign file (BinderController.submitSignatureFileOrRename with the file): the caller's signee, all its
                // required fields signed, is submitted; the chat gets the FEED_SIGNATURE_STATUS_UPDATE feed (1200) naming it, the signer as actor.
                Node signee = null;
                for (Node sg : item == null ? Collections.<Node>emptyList() : item.list("signee").values()) {
                    if (user.equals(sg.str("user_id")) && !Boolean.TRUE.equals(sg.props.get("is_submitted"))) {
                        signee = sg;
                    }
                }
                if (signee == null || container == null) {
                    throw new Failure(403, "not a signer of this sign file");
                }
                for (Node field : signee.list("elements").values()) {
                    if (!Boolean.TRUE.equals(field.props.get("is_signed")) && !Boolean.TRUE.equals(field.props.get("is_optional"))) {
                        throw new Failure(400, "not all fields signed");
                    }
                }
                signee.props.put("is_submitted", true);
                changed(signee);
                boolean all = true;
                for (Node sg : item.list("signee").values()) {
                    all &= Boolean.TRUE.equals(sg.props.get("is_submitted"));
                }
                if (all) {
                    item.props.put("status", 30); // every signee signed: completed
                }
                for (Node m : container.list("users").values()) {
                    if (user.equals(m.str("user_id"))) {
                        item.props.put("actor", m.id);
                    }
                }
                Node signedFeed = addItem(container, "comments", new JSONObject().put("user_id", user).put("roster_id", user).put("actor", user).put("type", 1200)
                        .put("feed_signature_file", item.id).put("feed_signature_signee", signee.id).put("first_page", item.str("first_page")));
                for (Node page : item.list("pages").values()) {
                    signedFeed.list("pages").put(page.id, page);
                }
                for (Node flow : container.list("flows").values()) {
                    if (item.id.equals(flow.str("base_object"))) {
                        signedFeed.props.put("flow", flow.id);
                    }
                }
                changed(item);
                feed(container, "signature_id", item.id);
                return new JSONObject();
            }
            case "TRANSFER_ACTIONS": {
                // Signees of sign files (esigns: [{item_id, signees: [signee ids]}]) handed over to another member of the board:
                // to_user names them by user id, email or display name (SignatureUpdateCallback sends the display name).
                Node to = null;
                for (Node m : container == null ? Collections.<Node>emptyList() : container.list("users").values()) {
                    Node u = node(m.str("user_id"));
                    String to_user = p.optString("to_user");
                    if (u != null && (u.id.equals(to_user) || u.str("email").equalsIgnoreCase(to_user)
                            || (u.str("first_name") + " " + u.str("last_name")).trim().equals(to_user))) {
                        to = u;
                    }
                }
                if (to == null) {
                    throw new Failure(404, "no such member");
                }
                JSONArray esigns = p.optJSONArray("esigns");
                for (int i = 0; esigns != null && i < esigns.length(); i++) {
                    for (String id : param(esigns.optJSONObject(i), "signees")) {
                        Node signee = node(id);
                        if (signee != null) {
                            signee.props.put("actor", to.id);
                            signee.props.put("user_id", to.id);
                            changed(signee);
                            changed(signee.parent);
                        }
                    }
                }
                return new JSONObject();
            }
            case "BATCH_UPDATE_SIGNATURE_SIGNEES": {
                // The sign file's signees, its "signee" list (Binder2.getSignees): ADD a user (the signee's actor),
                // UPDATE / DELETE one by signee_id; a signee's "elements" are the sign file's fields it fills.
                if (item == null) {
                    throw new Failure(404, "no such sign file");
                }
                for (String op : new String[]{"ADD", "UPDATE", "DELETE"}) {
                    JSONArray array = p.optJSONArray(op);
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject o = array.optJSONObject(i);
                        Node signee = op.equals("ADD") ? addItem(item, "signee", new JSONObject().put("actor", o.optString("user_id"))
                                .put("user_id", o.optString("user_id")).put("team_id", o.optString("team_id")).put("order_number", o.optString("order_number")))
                                : node(o.optString("signee_id"));
                        if (signee == null || op.equals("DELETE")) {
                            if (signee != null) {
                                delete(signee);
                            }
                            continue;
                        }
                        if (o.optBoolean("clear_signee_elements")) {
                            signee.list("elements").clear();
                        }
                        for (String id : param(o, "elements")) {
                            Node field = node(id);
                            if (field != null) {
                                signee.list("elements").put(field.id, field);
                            }
                        }
                        changed(signee);
                    }
                }
                changed(item);
                return entry(item);
            }
            case "COPY_FILE": {
                // Each file (file_ids) and its pages copied into to_board_id (else this board), in the folder if one is named.
                Node board = p.has("to_board_id") ? node(p.optString("to_board_id")) : container;
                if (board == null) {
                    throw new Failure(404, "no such board");
                }
                Node folder = node(r.getTarget("folder"));
                JSONArray copies = new JSONArray();
                for (String id : param(p, "file_ids")) {
                    Node source = node(id);
                    if (source == null) {
                        throw new Failure(404, "no such file");
                    }
                    Node copy = addItem(folder != null ? folder : board, "files", null);
                    for (Map.Entry<String, Object> e : source.props.entrySet()) {
                        copy.props.putIfAbsent(e.getKey(), e.getValue());
                    }
                    for (Node page : source.list("pages").values()) {
                        Node pageCopy = addItem(copy, "pages", null);
                        for (Map.Entry<String, Object> e : page.props.entrySet()) {
                            pageCopy.props.putIfAbsent(e.getKey(), e.getValue());
                        }
                        pageCopy.props.put("file", copy.id);
                        if (page.id.equals(source.str("first_page"))) {
                            copy.props.put("first_page", pageCopy.id);
                        }
                    }
                    feed(board, "file_id", copy.id);
                    if (!p.optBoolean("suppress_feed")) {
                        fileFeed(board, copy); // the chat it went to shows it as a file message
                    }
                    copies.put(copy.id);
                }
                return new JSONObject().put("file_ids", copies);
            }
            case "GET_UPLOAD_FEED_ID":
                return new JSONObject().put("upload_feed_id", newId("up")).put("upload_file_id", newId("up"));
            case "DOWNLOAD_RESOURCE": {
                Node found = null;
                for (Node n : nodes.values()) {
                    if (isIn(n, container) && p.optLong("sequence", -1) == number(n.props.get("sequence")) && n.props.containsKey("path")) {
                        found = n;
                    }
                }
                if (found == null) {
                    throw new Failure(404, "no such resource");
                }
                return new JSONObject().put("properties", new JSONObject().put("resource", found.str("path")));
            }
            case "GET_RESOURCE_PATH": {
                Object path = value(item != null ? item : container, p.optString("resource_name"), 0);
                if (path == null) {
                    throw new Failure(404, "no such resource");
                }
                return new JSONObject().put("properties", new JSONObject().put("resource_path", String.valueOf(path)));
            }
            case "READ_APP_RESOURCE":
                throw new Failure(404, "no such resource: " + p.optString("url"));
            case "GET_COMMENT_ROSTER":
            case "GET_FILE_ROSTER": {
                Node n = node(p.optString("comment_id", p.optString("file_id")));
                return new JSONObject().put("roster_id", n == null ? "" : n.str("creator_id"));
            }

            // ---- meets ----
            case "SCHEDULE_MEET":
            case "START_MEET": {
                Node meet = node(p.optString("board_id"));
                if (meet == null) {
                    JSONObject props = new JSONObject(p.toString()).put("is_meet", true);
                    props.put("auto_recording", p.optBoolean("auto_recording") || "1".equals(p.optString("auto_recording"))); // sent as "1" by SCHEDULE_MEET
                    // a meet with a repeat rule recurs, unless it is one occurrence of a series (original_meet_id: its key)
                    props.put("is_recurring_meet", !empty(p.optString("rrule")) && empty(p.optString("original_meet_id")));
                    props.put("meet_key", empty(p.optString("meet_key")) ? String.valueOf(100000000L + lastId) : p.optString("meet_key")); // an empty key (a chat's, started from) asks for a new one
                    if (props.getBoolean("is_recurring_meet")) {
                        props.put("original_session_key", props.getString("meet_key")); // a series' tag: its own key, its first day's too
                    } else if (!empty(p.optString("original_meet_id"))) {
                        props.put("original_session_key", p.optString("original_meet_id")); // a day of a series scheduled on its own: the series' tag
                        for (Node m : meetByKey(p.optString("original_meet_id")).list("users").values()) {
                            p.accumulate("user_ids", m.str("user_id")); // and the series' members (invited below)
                        }
                    }
                    if (p.optBoolean("is_password_protected") && empty(p.optString("password"))) {
                        // a password meet scheduled without one of its own gets one (shown on its details page)
                        props.put("password", String.format(Locale.ROOT, "%06d", new java.util.Random().nextInt(1000000)));
                    }
                    meet = newBoard(props, "meets");
                    invite(meet, p, "meets");
                    Node origin = node(p.optString("original_board_id"));
                    if (origin != null) {
                        // the board it is scheduled or started for (a workspace, a chat) lists it among its sessions
                        addItem(origin, "sessions", new JSONObject().put("board_id", meet.id).put("session_key", meet.str("meet_key")));
                        changed(origin);
                    }
                }
                if (type.equals("START_MEET")) {
                    meet.props.put("is_meet_started", true);
                    meet.props.put("meet_start_time", now());
                    if (myRoster(meet) == null) {
                        // the starter is in the meet and its host
                        meet.props.put("host_roster", addItem(meet, "rosters", new JSONObject().put("user_id", user)).id);
                    }
                    if (hasFlag(meet, "auto_recording") && !meet.list("rosters").containsKey(meet.str("recording_roster"))) {
                        // a recorded meet: its recorder is in it from the start (a broadcast roster)
                        meet.props.put("recording_roster", addItem(meet, "rosters", new JSONObject().put("is_broadcast", true)).id);
                    }
                    changed(meet);
                }
                return boardAnswer(meet).put("meet_key", meet.str("meet_key"));
            }
            case "USER_QUERY_USERBOARD_BY_MEET_KEY":
            case "JOIN_MEET": {
                Node meet = meetByKey(p.optString("meet_key"));
                if (!empty(meet.str("password")) && !meet.str("password").equals(p.optString("password"))
                        && userboard(meet, user) == null) {
                    // its members (owner, invitees, who joined before) need no password; 60030 = wrong meet password
                    throw new Failure(60030, "wrong meet password");
                }
                Node waiting = myRoster(meet);
                if (hasFlag(meet, "enable_waiting_room") && userboard(meet, user) == null
                        && (waiting == null || number(waiting.props.get("waiting_user_status")) != 20)) {
                    // a guest (not a member) of a waiting-room meet: 60040 until they wait (CREATE_WAITING_USER); a
                    // waiting one reads the meet but joins only once the host lets them in (waiting_user_status 20)
                    if (waiting == null || type.equals("JOIN_MEET")) {
                        throw new Failure(60040, "waiting room");
                    }
                    return boardAnswer(meet).put("meet_key", meet.str("meet_key"));
                }
                if (type.equals("JOIN_MEET") && waiting != null && waiting.props.remove("waiting_user_status") != null) {
                    changed(waiting); // let in: in the meet now
                }
                join(meet, me(), "meets");
                if (type.equals("JOIN_MEET") && myRoster(meet) == null) {
                    // a guest's roster has the name they typed; a member's is read from their user
                    Node roster = addItem(meet, "rosters", new JSONObject().put("user_id", user)
                            .putOpt("name", empty(p.optString("my_roster_name")) ? null : p.optString("my_roster_name")));
                    if (!meet.list("rosters").containsKey(meet.str("host_roster")) && user.equals(meet.str("owner"))) {
                        meet.props.put("host_roster", roster.id); // the host who stepped out hosts it again on coming back
                    }
                    pushEvent(meet.id, event("MEET_STATUS_USER_DID_JOINED").put("rsvp_status", 20));
                }
                return boardAnswer(meet).put("meet_key", meet.str("meet_key"));
            }
            case "LEAVE_MEET": {
                Node meet = meetByKey(p.optString("meet_key"));
                for (Node roster : new ArrayList<>(meet.list("rosters").values())) {
                    if (roster.str("user_id").equals(user)) {
                        delete(roster);
                        return new JSONObject();
                    }
                }
                throw new Failure(404, "not in the meet");
            }
            case "END_MEET": {
                Node meet = meetByKey(p.optString("meet_key"));
                meet.props.put("is_meet_ended", true);
                meet.props.put("meet_end_time", now());
                changed(meet);
                pushEvent(meet.id, event("MEET_ENDED"));
                return new JSONObject();
            }
            case "MEET_LOCK":
            case "MEET_UNLOCK":
                return setAndAnswer(container, "is_locked", type.equals("MEET_LOCK"));
            case "SET_HOST":
            case "RECLAIM_HOST": {
                Node before = container == null ? null : container.list("rosters").get(container.str("host_roster"));
                JSONObject answer = setAndAnswer(container, "host_roster", p.optString("roster_id", user));
                for (Node roster : new Node[]{before, container.list("rosters").get(container.str("host_roster"))}) {
                    if (roster != null) {
                        changed(roster); // the old and the new host's rosters tell the meet's roster list
                    }
                }
                return answer;
            }
            case "SET_PRESENTER": {
                Node before = container == null ? null : container.list("rosters").get(container.str("presenter_roster"));
                JSONObject answer = setAndAnswer(container, "presenter_roster", p.optString("roster_id"));
                for (Node roster : new Node[]{before, container.list("rosters").get(container.str("presenter_roster"))}) {
                    if (roster != null) {
                        changed(roster); // the old and the new presenter's rosters tell the meet's roster list
                    }
                }
                return answer;
            }
            case "STOP_PAGE_SHARING":
                return setAndAnswer(container, "presenter_roster", null);
            case "SWITCH_PAGE":
                return setAndAnswer(container, "current_page", p.optString("page_id"));
            case "VIDEO_UPDATE_STATUS":
                return setAndAnswer(container, "video_state", p.optString("state"));
            case "CREATE_WAITING_USER": { // a guest of a waiting-room meet waits under their name (pending, 10)
                Node meet = meetByKey(p.optString("meet_key"));
                if (myRoster(meet) == null) {
                    addItem(meet, "rosters", new JSONObject().put("user_id", user).put("name", p.optString("name"))
                            .put("email", p.optString("email")).put("waiting_user_status", 10));
                }
                return new JSONObject();
            }
            case "UPDATE_WAITING_USERS": { // the host lets waiting guests in (20) or blocks them
                for (String id : param(p, "roster_ids")) {
                    Node roster = node(id);
                    if (roster == null || !"rosters".equals(roster.list)) {
                        throw new Failure(404, "no such roster");
                    }
                    roster.props.put("waiting_user_status", p.optInt("waiting_user_status"));
                    changed(roster);
                }
                return new JSONObject();
            }
            case "LEAVE_WAITING_ROOM": { // a waiting guest gives up: their waiting roster goes
                Node roster = myRoster(container);
                if (roster != null && roster.props.containsKey("waiting_user_status")) {
                    delete(roster);
                }
                return new JSONObject();
            }
            case "REMOVE_ROSTER": {
                Node roster = node(p.optString("roster_id"));
                if (roster == null) {
                    throw new Failure(404, "no such roster");
                }
                delete(roster);
                return new JSONObject();
            }
            case "UPDATE_RSVP_STATUS": {
                Node ub = userboard(container, user);
                Node t = ub != null ? ub : container;
                setProps(t, p);
                t.props.put("rsvp_status_ignore_dismiss", p.optInt("rsvp_status")); // the answer, dismissed or not
                changed(t);
                for (Node m : container.list("users").values()) {
                    if (user.equals(m.str("user_id"))) {
                        // the answer on the user's member entry too: the meet's other members read it there (its member list)
                        m.props.put("rsvp_status", p.optInt("rsvp_status"));
                        changed(m);
                    }
                }
                pushEvent(container.id, event("MEET_RSVP_STATUS_UPDATED").put("rsvp_status", p.optInt("rsvp_status")));
                return new JSONObject();
            }
            case "DELETE_USERBOARD": {
                // the user's entry for a meet (or chat); its owner deleting it deletes it for everyone
                Node ub = node(p.optString("userboard_id"));
                if (ub == null || ub.parent == null || !ub.parent.id.equals(user)) {
                    throw new Failure(404, "no such userboard");
                }
                Node board = node(ub.str("board_id"));
                if (board == null || !user.equals(board.str("owner"))) {
                    delete(ub);
                    return new JSONObject();
                }
                for (Node each : userboards(board.id)) {
                    delete(each);
                }
                delete(board);
                return new JSONObject();
            }
            case "DISMISS_MEET": {
                Node ub = userboard(node(p.optString("board_id")), user);
                return setAndAnswer(ub, "dismissed_time", p.optLong("dismissed_time"));
            }
            case "QUERY_MEET_BY_ORIGINAL_SESSION_KEY":
            case "USER_LOAD_DURATION_MEETINGS": {
                List<Node> meets = new ArrayList<>();
                for (Node ub : me().list("meets").values()) {
                    // a meet started now (not scheduled) falls on the time it started
                    long start = number(value(ub, value(ub, "scheduled_start_time", 0) == null ? "meet_start_time" : "scheduled_start_time", 0));
                    String original = String.valueOf(value(ub, "original_session_key", 0));
                    if (!type.startsWith("QUERY") && hasFlag(ub, "is_recurring_meet") && p.has("from_timestamp") && p.has("to_timestamp")) {
                        // a repeating meet: each of its occurrences in the range
                        if (!p.has("original_board_id") || p.optString("original_board_id").equals(value(ub, "original_board_id", 0))) {
                            meets.addAll(occurrences(ub, start, p.optLong("from_timestamp"), p.optLong("to_timestamp")));
                        }
                    } else if (type.startsWith("QUERY") ? original.equals(p.optString("original_session_key"))
                            : (!p.has("from_timestamp") || start >= p.optLong("from_timestamp"))
                            && (!p.has("to_timestamp") || start <= p.optLong("to_timestamp"))
                            // a board's meets (its meetings page): those scheduled or started for it
                            && (!p.has("original_board_id") || p.optString("original_board_id").equals(value(ub, "original_board_id", 0)))) {
                        meets.add(ub);
                    }
                }
                JSONObject answer = new JSONObject().put("meets", entries(meets)).put("MEET_STATE_UPTODATE", true);
                for (int i = 0; type.startsWith("QUERY") && i < meets.size(); i++) {
                    answer.getJSONArray("meets").getJSONObject(i).put("userboard_id", meets.get(i).id); // a series' meets by their userboards
                }
                if (p.optBoolean("include_schedule_boards")) {
                    // the scheduled workspaces (board_type 500) of mine that start in the range
                    List<Node> scheduled = new ArrayList<>();
                    for (Node ub : me().list("boards").values()) {
                        long start = number(value(ub, "scheduled_start_time", 0));
                        if (number(value(ub, "board_type", 0)) == 500 && (!p.has("from_timestamp") || start >= p.optLong("from_timestamp"))
                                && (!p.has("to_timestamp") || start <= p.optLong("to_timestamp"))) {
                            scheduled.add(ub);
                        }
                    }
                    answer.put("scheduled_boards", entries(scheduled));
                }
                return answer;
            }
            case "QUERY_USER_CALENDARS": {
                // The starts (every half hour) at which none of the users has a scheduled meet
                // during duration, grouped by day (start of the day in the given time zone).
                long from = p.optLong("start_time");
                long to = p.optLong("end_time");
                long duration = p.optLong("duration", 30 * 60 * 1000L);
                long step = 30 * 60 * 1000L;
                List<long[]> busy = new ArrayList<>();
                for (String who : param(p, "user_ids")) {
                    Node u = findUser(who);
                    if (u == null) {
                        throw new Failure(404, "no such user: " + who);
                    }
                    for (Node ub : u.list("meets").values()) {
                        long start = number(value(ub, "scheduled_start_time", 0));
                        long end = number(value(ub, "scheduled_end_time", 0));
                        if (start > 0 && end > start) {
                            busy.add(new long[]{start, end});
                        }
                    }
                }
                java.util.Calendar day = java.util.Calendar.getInstance(
                        java.util.TimeZone.getTimeZone(p.optString("timezone", "UTC")));
                Map<Long, JSONArray> days = new LinkedHashMap<>();
                for (long t = (from + step - 1) / step * step; t + duration <= to; t += step) {
                    boolean free = true;
                    for (long[] b : busy) {
                        if (t < b[1] && t + duration > b[0]) {
                            free = false;
                            break;
                        }
                    }
                    if (free) {
                        day.setTimeInMillis(t);
                        day.set(java.util.Calendar.HOUR_OF_DAY, 0);
                        day.set(java.util.Calendar.MINUTE, 0);
                        day.set(java.util.Calendar.SECOND, 0);
                        day.set(java.util.Calendar.MILLISECOND, 0);
                        JSONArray starts = days.get(day.getTimeInMillis());
                        if (starts == null) {
                            starts = new JSONArray();
                            days.put(day.getTimeInMillis(), starts);
                        }
                        starts.put(t);
                    }
                }
                JSONArray slots = new JSONArray();
                for (Map.Entry<Long, JSONArray> e : days.entrySet()) {
                    slots.put(new JSONObject().put("date", e.getKey()).put("slots", e.getValue()));
                }
                return new JSONObject().put("time_slots", slots);
            }
            case "GET_MEET_RECORDING_PUBLIC_URL":
                throw new Failure(404, "no recording");

            // ---- contacts and relations ----
            case "ADD_CONTACT": {
                Node u = findUser(p.optString("contact_user_id"));
                if (u == null) {
                    throw new Failure(404, "no such user");
                }
                return entry(addItem(me(), "contacts", new JSONObject().put("user_id", u.id)));
            }
            case "CREATE_RELATION":
            case "CREATE_RELATION_VIA_QR_TOKEN": {
                Node u = type.endsWith("TOKEN") ? node(tokens.get(p.optString("qr_token")))
                        : findUser(p.optString("email", p.optString("phone_number", p.optString("unique_id"))));
                if (u == null && !type.endsWith("TOKEN") && (p.has("email") || p.has("phone_number"))) {
                    u = invitee(p); // a client with no account yet: the invitation makes a pending user
                }
                if (u == null) {
                    throw new Failure(404, "no such user");
                }
                // status 0: pending (what the app's pending-invites and inbox lists read); 20 once confirmed
                Node mine = addItem(me(), "relations", new JSONObject().put("user_id", u.id).put("status", 0));
                Node theirs = addItem(u, "relations", new JSONObject().put("user_id", user).put("status", 0)
                        .put("peer_relation_id", mine.id));
                mine.props.put("peer_relation_id", theirs.id);
                // each is now a contact of the other (the "contacts" list the app caches: ContactCache)
                addContact(me(), u.id);
                addContact(u, user);
                JSONObject answer = entry(mine).put("relation_id", mine.id);
                if (type.endsWith("TOKEN") && !p.optBoolean("no_relation_board")) {
                    answer.put("board_id", confirm(mine, false));
                }
                return answer;
            }
            case "CONFIRM_RELATION": {
                Node relation = node(p.optString("relation_id"));
                if (relation == null) {
                    throw new Failure(404, "no such relation");
                }
                if (p.optBoolean("resend_email") || p.optBoolean("resend_sms")) {
                    // resending a pending invitation: it stays pending, sent again now
                    relation.props.put("invited_time", now());
                    relation.props.put("resent_count", ((Number) relation.props.getOrDefault("resent_count", 0)).intValue() + 1);
                    changed(relation);
                    return new JSONObject().put("board_id", relation.str("board_id"));
                }
                return new JSONObject().put("board_id", confirm(relation, p.optBoolean("no_relation_board")));
            }
            case "INVITE_INTERNAL_USER": {
                // a pending internal member until she signs up; the server mails her a register link with a token
                Node invitation = addItem(nodes.get(orgId), "invitations", p);
                invitation.props.put("is_pending", true);
                invitation.props.put("role", 100);
                String token = UUID.randomUUID().toString();
                tokens.put(token, invitation.id);
                invitationLinks.put(accountKey(p.optString("email"), p.optString("phone_number")), token);
                return entry(invitation);
            }
            case "GROUP_ADD_MEMBER": {
                Node team = container;
                for (String id : param(p, "user_ids")) {
                    addItem(team, "group_users", new JSONObject().put("user_id", id).put("group_id", team.id));
                }
                return new JSONObject();
            }
            case "GROUP_REMOVE_MEMBER":
            case "UPDATE_GROUP_MEMBER":
            case "UPDATE_MEMBER_DISTRIBUTION_LIST":
            case "UPDATE_MEMBER_EMAIL_PHONE": {
                Node team = container != null ? container : nodes.get(orgId);
                for (Node m : new ArrayList<>(team.list("group_users").values())) {
                    if (m.str("user_id").equals(p.optString("user_id"))) {
                        if (type.equals("GROUP_REMOVE_MEMBER")) {
                            delete(m);
                        } else {
                            setProps(m, p);
                            changed(m);
                        }
                        return new JSONObject();
                    }
                }
                if (type.equals("UPDATE_MEMBER_EMAIL_PHONE")) {
                    for (Node rel : me().list("relations").values()) {
                        Node client = node(rel.str("user_id"));
                        if (client != null && client.id.equals(p.optString("user_id"))) {
                            // a client of mine (not an org member): their email or phone number
                            for (String key : new String[]{"email", "phone_number"}) {
                                if (!empty(p.optString(key))) {
                                    client.props.put(key, p.optString(key));
                                }
                            }
                            changed(rel);
                            return new JSONObject();
                        }
                    }
                }
                throw new Failure(404, "not a member");
            }

            // ---- the signed-in user ----
            case "UPDATE_ME":
            case "UPDATE_ME_EMAIL":
            case "UPDATE_ME_PHONE_NUMBER":
            case "UPDATE_ME_UPDATE_THUMBNAIL":
            case "UPDATE_ME_UPDATE_INITIALS":
            case "UPDATE_ME_UPDATE_SIGNATURE":
            case "UPDATE_ME_BUSY_TIME":
            case "UPDATE_ME_CLEAR_INITIALS":
            case "UPDATE_ME_CLEAR_SIGNATURE":
            case "USER_DELETE_SINGATURE":
            case "SET_LOCAL_MODE": {
                Node u = me();
                JSONObject changes = new JSONObject(p.toString());
                for (String key : new String[]{"thumbnail_path", "thumbnail2x_path", "thumbnail4x_path", "initials", "signature"}) {
                    if (changes.has(key)) {
                        changes.put(key, store(changes.optString(key)));
                    }
                }
                if (type.equals("UPDATE_ME_UPDATE_THUMBNAIL")) {
                    // the uploaded thumbnails are the user's photo, read as picture, picture2x, picture4x (User.hasPhoto, AvatarUtil)
                    String[] thumbnails = {"thumbnail_path", "thumbnail2x_path", "thumbnail4x_path"};
                    String[] pictures = {"picture", "picture2x", "picture4x"};
                    for (int i = 0; i < thumbnails.length; i++) {
                        if (!empty(changes.optString(thumbnails[i]))) {
                            changes.put(pictures[i], changes.optString(thumbnails[i]));
                        }
                    }
                }
                if (type.contains("CLEAR_INITIALS")) {
                    changes.put("initials", JSONObject.NULL);
                } else if (type.contains("CLEAR_SIGNATURE") || type.equals("USER_DELETE_SINGATURE")) {
                    changes.put("signature", JSONObject.NULL);
                }
                // whether I have a saved signature / initials (ChatConfig.hasSignature, hasInitials)
                if (changes.has("signature")) {
                    changes.put("has_signature", !JSONObject.NULL.equals(changes.get("signature")) && !empty(changes.optString("signature")));
                }
                if (changes.has("initials")) {
                    changes.put("has_initials", !JSONObject.NULL.equals(changes.get("initials")) && !empty(changes.optString("initials")));
                }
                changes.remove("verification_code");
                for (String key : new String[]{"email", "phone_number"}) {
                    if (!empty(changes.optString(key)) && (type.equals("UPDATE_ME_EMAIL") || type.equals("UPDATE_ME_PHONE_NUMBER"))) {
                        // the new email (or phone number) signs in from now on, the old one no longer
                        String old = key.equals("email") ? accountKey(u.str(key), null) : u.str(key).trim();
                        String next = key.equals("email") ? accountKey(changes.optString(key), null) : changes.optString(key).trim();
                        if (accounts.containsKey(next) && !u.id.equals(accounts.get(next))) {
                            throw new Failure(409, "account already exists");
                        }
                        accounts.remove(old);
                        accounts.put(next, u.id);
                    }
                }
                setProps(u, changes);
                changed(u);
                pushEvent(u.id, event("USER_LOCAL_UPDATED"));
                return entry(u);
            }

            // ---- flows ----
            case "REPLACE_BOARD_USER": {
                // what the member from_user_id holds in the board (to-dos, action steps, roles) goes to to_user_id's member
                Node from = null;
                Node to = null;
                for (Node m : container == null ? Collections.<Node>emptyList() : container.list("users").values()) {
                    from = m.str("user_id").equals(p.optString("from_user_id")) ? m : from;
                    to = m.str("user_id").equals(p.optString("to_user_id")) ? m : to;
                }
                if (from == null || to == null) {
                    throw new Failure(404, "no such member");
                }
                for (Node todo : container.list("todos").values()) {
                    if (from.id.equals(todo.str("assignee"))) {
                        todo.props.put("assignee", to.id);
                        changed(todo);
                    }
                }
                for (Node t : container.list("transactions").values()) {
                    for (Node st : t.list("steps").values()) {
                        if (from.str("user_id").equals(st.str("user_id"))) {
                            st.props.put("user_id", to.str("user_id"));
                            changed(st);
                            changed(t); // the board's transaction list hears of its step's new assignee
                        }
                    }
                }
                for (Node workflow : container.list("workflows").values()) {
                    for (Node step : workflow.list("steps").values()) { // a flow step's assignees: its base object's now
                        if (!step.str("base_object").isEmpty()) {
                            step.props.put("assignees", assignees(container, node(step.str("base_object"))));
                            changed(step);
                        }
                    }
                    JSONArray roles = new JSONArray(workflow.str("roles").isEmpty() ? "[]" : workflow.str("roles"));
                    for (int i = 0; i < roles.length(); i++) { // a role the from user held (its assignee in string_value)
                        if (from.str("user_id").equals(roles.getJSONObject(i).optString("string_value"))) {
                            roles.getJSONObject(i).put("string_value", to.str("user_id"));
                        }
                    }
                    workflow.props.put("roles", roles.toString());
                    changed(workflow);
                }
                return new JSONObject();
            }
            case "CREATE_TODO": {
                // the first mentioned user is the to-do's assignee: the board's member item of that user
                JSONObject made = generic(r, container, item);
                Node todo = node(made.optString("todo_id"));
                List<String> mentioned = param(p, "mentioned_user_ids");
                if (container != null && todo != null) {
                    todoMade(container, todo);
                }
                if (container != null && todo != null && !mentioned.isEmpty()) {
                    for (Node m : container.list("users").values()) {
                        if (m.str("user_id").equals(mentioned.get(0))) {
                            todo.props.put("assignee", m.id);
                            changed(todo);
                        }
                    }
                }
                return made;
            }
            case "CREATE_TODO_REFERENCE": {
                // each reference of the to-do lists the file or page it names (object_id): BinderReference.getReferences
                JSONObject made = generic(r, container, item);
                JSONArray ids = made.optJSONArray("references");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    Node reference = node(ids.optString(i));
                    Node object = node(reference.str("object_id"));
                    if (object != null && ("files".equals(object.list) || "pages".equals(object.list))) {
                        Node referenced = new Node(object.id);
                        referenced.props.put("type", "files".equals(object.list) ? "FILE" : "PAGE");
                        reference.list("reference_files").put(object.id, referenced);
                        changed(reference);
                    }
                }
                return made;
            }
            case "DELETE_TODO":
            case "DELETE_TRANSACTION": {
                // the to-do (or action) goes with what names it: its chat records and the flow step it is the base object
                // of; an action also with its flow and its assignees' action items
                String id = p.optString("transaction_id", r.getItemId());
                JSONObject done = generic(r, container, item);
                for (Node n : new ArrayList<>(nodes.values())) {
                    if (n.parent != null && ("comments".equals(n.list) && (id.equals(n.str("todo")) || id.equals(n.str("transaction")))
                            || ("steps".equals(n.list) || "flows".equals(n.list)) && id.equals(n.str("base_object"))
                            || "action_items".equals(n.list) && id.equals(n.str("item_id")))) {
                        delete(n);
                    }
                }
                return done;
            }
            case "CREATE_TRANSACTION": {
                // an item of the board's transactions; a new action (not a template) is also a feed of the chat (1220)
                if (!p.optBoolean("is_template")) {
                    p.put("start_time", System.currentTimeMillis()); // sent (status 10): it starts now (0: not started)
                }
                JSONObject made = generic(r, container, item);
                if (container != null && !p.optBoolean("is_template")) {
                    // the feed's flow (base object: the transaction, type 80) is what a tap on its chat row opens
                    Node flow = addItem(container, "flows", new JSONObject().put("board_id", container.id)
                            .put("base_object", made.optString("transaction_id")).put("base_object_type", 80));
                    addItem(container, "comments", new JSONObject().put("user_id", user).put("roster_id", user).put("actor", user)
                            .put("type", 1220).put("transaction", made.optString("transaction_id")).put("flow", flow.id));
                    // the action waits for each step's assignee: an item of their "action_items" (the dashboard's actions card)
                    Node txn = node(made.optString("transaction_id"));
                    List<String> assigned = new ArrayList<>();
                    for (Node step : txn == null ? Collections.<Node>emptyList() : txn.list("steps").values()) {
                        Node assignee = node(step.str("user_id"));
                        if (assignee != null && assignee.parent == null && !assigned.contains(assignee.id)) {
                            assigned.add(assignee.id);
                            addItem(assignee, "action_items", new JSONObject().put("board_id", container.id).put("inner_board_id", container.id)
                                    .put("item_id", txn.id).put("item_type", "transaction").put("enabled_time", now()));
                        }
                    }
                }
                return made;
            }
            case "SUBMIT_TRANSCATION_STEP": {
                Node step = node(p.optString("step_id"));
                if (step == null) {
                    throw new Failure(404, "no such step");
                }
                setProps(step, p);
                // the step's action log records who took which button
                addItem(step, "action_logs", new JSONObject().put("user_id", user).put("action_id", p.optString("btn_id")));
                changed(step);
                // a transaction whose every step has been acted on (a button taken) is completed (30)
                Node txn = step.parent;
                if (txn != null && "transactions".equals(txn.list)) {
                    boolean done = true;
                    for (Node st : txn.list("steps").values()) {
                        done &= !st.str("btn_id").isEmpty();
                    }
                    if (done) {
                        txn.props.put("status", 30);
                        changed(txn);
                        actionDone(txn);
                    }
                }
                return new JSONObject();
            }
            case "CREATE_TRANSACTION_ATTACHMENT_FROM_FILE": {
                // the files of the request's board (the uploader's temporary board) copied into to_board_id, each the
                // file of a new reference of that board's transaction (transaction_sequence), with custom_data (its step)
                Node to = node(p.optString("to_board_id"));
                Node txn = null;
                for (Node t : to == null ? Collections.<Node>emptyList() : to.list("transactions").values()) {
                    if (number(t.props.get("sequence")) == p.optLong("transaction_sequence")) {
                        txn = t;
                    }
                }
                if (txn == null) {
                    throw new Failure(404, "no such transaction");
                }
                JSONArray references = new JSONArray();
                for (String fileId : param(p, "files")) {
                    Node source = node(fileId);
                    if (source == null) {
                        throw new Failure(404, "no such file");
                    }
                    Node file = copyFile(to, source);
                    Node reference = addItem(txn, "transaction_references", new JSONObject().put("creator", user).put("type", 0)
                            .put("custom_data", p.optString("custom_data")).put("is_support_file", p.optBoolean("is_support_file")));
                    Node referenced = new Node(file.id); // BinderReference.getReferences: {id, type FILE}
                    referenced.props.put("type", "FILE");
                    reference.list("reference_files").put(file.id, referenced);
                    references.put(reference.id);
                }
                changed(txn);
                return new JSONObject().put("transaction_references", references);
            }
            case "LIST_WORKFLOW_TEMPLATES": // the org's flow templates (loaded from a data file the first time)
                return new JSONObject().put("workflow_templates", entries(orgTemplates().values()));
            case "QUERY_WORKFLOW_ROLE_ACTION_COUNT":
                return new JSONObject().put("roles", new JSONArray());
            case "QUERY_WORKFLOW_VARIABLE": {
                for (Node v : (item != null ? item : container).list("variables").values()) {
                    if (v.str("name").equals(p.optString("name"))) {
                        return entry(v);
                    }
                }
                throw new Failure(404, "no such variable");
            }
            case "UPDATE_WORKFLOW_VARIABLE":
                return updateVariables(item != null ? item : container, p);
            case "UPDATE_WORKFLOW_STATUS": { // the flow's status (Workflow.status), as workflow_status
                Node workflow = target(r);
                if (workflow == null) {
                    throw new Failure(404, "no such workflow");
                }
                workflow.props.put("status", p.optInt("workflow_status"));
                changed(workflow);
                if (workflow.parent != null) {
                    changed(workflow.parent); // the flow's board changed: its members' chat lists hear of it (listed by status)
                }
                return entry(workflow);
            }

            // ---- lists and properties ----
            case "RETRIEVE_LIST":
            case "RETRIEVE_TIMELINE_V1":
                return retrieveList(r, container, item);
            case "RETRIEVE_PROPERTY":
                return retrieveProperty(r, callback);

            // ---- logs and statistics: kept with the user ----
            case "POST_LOG":
            case "POST_USER_ACTIVITY":
            case "UPDATE_APP_STATISTICS":
            case "USER_SEND_FEEDBACK":
            case "INCREASE_CONTENT_LIBRARY_USED_COUNT":
                addItem(me(), type.toLowerCase(Locale.ROOT), p);
                return new JSONObject();
            case "AGENT_REQUEST_UPLOAD_RESOURCE":
                addItem(container != null ? container : me(), "upload_requests", p);
                return new JSONObject();
            case "GET_MENTIONMES_BY_PAGINATION":
                return new JSONObject().put("mentionmes", entries(me().list("mentionmes").values())).put("next_page_start", 0);
            case "USER_REMOVE_MENTIONME":
            case "USER_REMOVE_MENTIONMES":
                for (Node m : new ArrayList<>(me().list("mentionmes").values())) {
                    if (m.str("board_id").equals(p.optString("mention_board_id"))
                            || p.has("before_time") && number(m.props.get("created_time")) < p.optLong("before_time")) {
                        delete(m);
                    }
                }
                return new JSONObject();
            case "BATCH_UPDATE_WORKFLOW_STEP": {
                // new order numbers of the workflow's (the item's) steps: each {step_id, order_number} of "steps" (a
                // milestone's id among them: WorkflowInteractor.updateStepOrderNumbers is given milestones as steps)
                if (item == null) {
                    throw new Failure(404, "no such workflow");
                }
                JSONArray orders = p.optJSONArray("steps");
                for (int i = 0; orders != null && i < orders.length(); i++) {
                    Node s = node(orders.getJSONObject(i).optString("step_id"));
                    if (s != null && s.parent == item) {
                        s.props.put("order_number", orders.getJSONObject(i).optString("order_number"));
                        changed(s);
                    }
                }
                changed(item);
                return entry(item);
            }
            case "ADD_WORKFLOW_STEP": {
                // a step of the workflow (the item) after insert_after_step_id (none: last); a to-do step (60) gets
                // the to-do the request describes in the flow's board as its base object (assignee: that user's member)
                if (container == null || item == null) {
                    throw new Failure(404, "no such workflow");
                }
                Node anchor = node(p.optString("insert_after_step_id"));
                double after = anchor == null ? 0 : orderOf(anchor);
                double next = -1;
                for (Node s : item.list("steps").values()) {
                    double order = orderOf(s);
                    if (anchor == null) {
                        after = Math.max(after, order);
                    } else if (order > after && (next < 0 || order < next)) {
                        next = order;
                    }
                }
                JSONObject step = new JSONObject().put("name", p.optString("name")).put("type", p.optInt("type"))
                        .put("order_number", next < 0 ? after + 100 : (after + next) / 2).put("is_visible", true)
                        .put("workflow", item.id).put("is_parallel_with_prev_step", p.optBoolean("is_parallel_with_prev_step"));
                if (p.optInt("type") == 60) {
                    JSONObject t = new JSONObject(p.optString("todo", "{}"));
                    Node todo = addItem(container, "todos", new JSONObject().put("name", t.optString("name"))
                            .put("note", t.optString("note")).put("due_date", t.optLong("due_date")));
                    for (Node m : container.list("users").values()) {
                        if (!m.str("user_id").isEmpty() && m.str("user_id").equals(t.optString("assignee_user_id"))) {
                            todo.props.put("assignee", m.id);
                        }
                    }
                    step.put("base_object", todo.id);
                    todoMade(container, todo);
                }
                Node tmp = node(p.optString("tmp_board_id"));
                if (p.has("transaction") && tmp != null && !tmp.list("transactions").isEmpty()) {
                    // an action step (approval 40, acknowledgement 41...): the action made in the temporary board
                    // (tmp_board_id), copied with its steps into the flow's board as the step's base object
                    Node source = null;
                    for (Node t : tmp.list("transactions").values()) {
                        source = t;
                    }
                    JSONArray actionSteps = new JSONArray();
                    for (Node st : source.list("steps").values()) {
                        actionSteps.put(new JSONObject(st.props));
                    }
                    JSONObject copy = new JSONObject(source.props).put("steps", actionSteps);
                    copy.remove("sequence"); // its sequence in the flow's board, as addItem gives it
                    Node txn = addItem(container, "transactions", copy);
                    step.put("base_object", txn.id);
                    for (Node ref : source.list("transaction_references").values()) { // its files, copied with it
                        Node reference = addItem(txn, "transaction_references", new JSONObject(ref.props));
                        for (Node f : ref.list("reference_files").values()) {
                            Node referenced = new Node(copyFile(container, node(f.id)).id);
                            referenced.props.put("type", "FILE");
                            reference.list("reference_files").put(referenced.id, referenced);
                        }
                    }
                    for (Node waiting : new ArrayList<>(nodes.values())) { // its assignees' action items: now this copy
                        if ("action_items".equals(waiting.list) && source.id.equals(waiting.str("item_id"))) {
                            waiting.props.put("inner_board_id", container.id);
                            waiting.props.put("board_id", container.id);
                            waiting.props.put("item_id", txn.id);
                            changed(waiting);
                        }
                    }
                    // its flow in the flow's board (base object: the action, type 80), as a board's new action has
                    addItem(container, "flows", new JSONObject().put("board_id", container.id).put("base_object", txn.id)
                            .put("base_object_type", 80));
                }
                // the step's assignees (WorkflowStep.assignees): the members its base object waits for
                step.put("assignees", new JSONArray(assignees(container, node(step.optString("base_object")))));
                Node added = addItem(item, "steps", step);
                item.props.put("total_steps", (long) item.list("steps").size());
                item.props.put("total_steps_all", (long) item.list("steps").size());
                changed(item);
                return entry(added).put("step_id", added.id);
            }
            case "GET_WORKFLOW_STEP_BY_BASE_OBJECT":
                for (Node n : nodes.values()) {
                    if ("steps".equals(n.list) && p.optString("base_object_id").equals(n.props.get("base_object"))) {
                        return entry(n).put("step_id", n.id).put("workflow_id", n.parent.id);
                    }
                }
                throw new Failure(404, "no such step");
            case "GET_LOG":
                return new JSONObject().put("files", new JSONArray());

            default:
                return generic(r, container, item);
        }
    }

    /** The members of the board a flow step's base object (a to-do or an action) waits for: its assignee, its steps' users. */
    private List<String> assignees(Node board, Node base) {
        List<String> assignees = new ArrayList<>();
        for (Node m : base == null ? Collections.<Node>emptyList() : board.list("users").values()) {
            boolean waits = m.id.equals(base.str("assignee"));
            for (Node st : base.list("steps").values()) {
                waits |= !m.str("user_id").isEmpty() && m.str("user_id").equals(st.str("user_id"));
            }
            if (waits) {
                assignees.add(m.id);
            }
        }
        return assignees;
    }

    /**
     * DUPLICATE_BOARD's items: of each kind named ("todo": the source's to-dos; another: its transactions of that type)
     * a copy in the copy board, with its own lists; to the copy's owner when toOwner (else unassigned), as a new to-do or
     * transaction of the copy is.
     */
    private void duplicateItems(Node source, Node copy, List<String> kinds, boolean toOwner) throws JSONException {
        Node owner = null;
        for (Node m : copy.list("users").values()) {
            owner = m.str("user_id").equals(user) ? m : owner;
        }
        for (String kind : kinds) {
            boolean todos = "todo".equalsIgnoreCase(kind);
            for (Node item : new ArrayList<>(source.list(todos ? "todos" : "transactions").values())) {
                if (!todos && !kind.equalsIgnoreCase(item.str("type"))) {
                    continue;
                }
                Node made = copyItem(item, copy, todos ? "todos" : "transactions");
                if (todos) {
                    if (toOwner && owner != null) {
                        made.props.put("assignee", owner.id);
                    }
                    feed(copy, "todo_id", made.id);
                    todoMade(copy, made);
                } else {
                    for (Node step : made.list("steps").values()) {
                        if (toOwner && !step.str("user_id").isEmpty()) {
                            step.props.put("user_id", user);
                        }
                    }
                }
            }
        }
    }

    /** A copy of the item (its properties but its place, maker and assignee; its lists copied the same way) in the owner's list. */
    private Node copyItem(Node item, Node owner, String list) throws JSONException {
        JSONObject props = new JSONObject();
        for (Map.Entry<String, Object> e : item.props.entrySet()) {
            if (!java.util.Arrays.asList("created_time", "updated_time", "sequence", "creator_id", "creator", "assignee")
                    .contains(e.getKey())) {
                props.put(e.getKey(), e.getValue());
            }
        }
        Node made = addItem(owner, list, props);
        for (Map.Entry<String, Map<String, Node>> items : item.lists.entrySet()) {
            for (Node child : new ArrayList<>(items.getValue().values())) {
                copyItem(child, made, items.getKey());
            }
        }
        return made;
    }

    /** A to-do new in the board: its creator is the board's member item of the maker (TaskEntity.getCreator); it is also a feed of the chat (600), its row opens the to-do. */
    private void todoMade(Node board, Node todo) throws JSONException {
        for (Node m : board.list("users").values()) {
            if (m.str("user_id").equals(user)) {
                todo.props.put("creator", m.id);
                changed(todo);
            }
        }
        addItem(board, "comments", new JSONObject().put("user_id", user).put("roster_id", user).put("actor", user)
                .put("type", 600).put("todo", todo.id).put("activity_todo", todo.id).put("is_todo_feed", true));
    }

    /** The JSON list in the app's asset file of that name (none there: an empty list). */
    private JSONArray assetList(String name) throws JSONException {
        if (context == null) {
            context = core.AppContext.getContext();
        }
        try (InputStream in = context.getAssets().open(name)) {
            return new JSONArray(new String(readAll(in), "UTF-8"));
        } catch (IOException e) {
            return new JSONArray();
        }
    }

    /** The data file of the org's flow templates (the app has no request that makes one): an asset of the app. */
    static final String TEMPLATES_FILE = "server/workflow_templates.json";

    /**
     * The org's flow templates: items {board_id} of the org's "workflow_templates" list, each a template
     * board (type 200) with one workflow (its name, description, welcome_msg, roles and steps).
     * Made from {@link #TEMPLATES_FILE} the first time they are asked for.
     */
    private Map<String, Node> orgTemplates() throws JSONException {
        Node org = nodes.get(orgId);
        if (!org.lists.containsKey("workflow_templates")) {
            org.list("workflow_templates");
            JSONArray file = assetList(TEMPLATES_FILE);
            long time = now();
            for (int i = 0; i < file.length(); i++) {
                JSONObject t = file.getJSONObject(i);
                Node board = newNode("b");
                board.props.put("type", 200);
                board.props.put("name", t.optString("name"));
                board.props.put("description", t.optString("description"));
                board.props.put("created_time", time - i); // the file lists them newest first
                Node workflow = addWorkflow(board, t, true);
                workflow.props.put("created_time", time - i); // the library lists the newest (by its workflow) first
                board.props.put("workflow", workflow.id);
                JSONArray properties = t.optJSONArray("properties");
                for (int j = 0; properties != null && j < properties.length(); j++) {
                    addItem(board, "properties", new JSONObject(properties.getJSONObject(j).toString()));
                }
                addItem(org, "workflow_templates", new JSONObject().put("board_id", board.id));
            }
        }
        return org.list("workflow_templates");
    }

    /** The data file of the org's content library (boards an admin makes on the web): an asset of the app. */
    static final String CONTENT_LIBRARY_FILE = "server/content_library.json";

    /**
     * The org's content-library boards: items {board_id} of the org's "content_library_boards" list, each a board
     * (its name, description, whether it is the default one) holding its files (by name, a page each) and action
     * templates (title, type). Made from
     * {@link #CONTENT_LIBRARY_FILE} the first time they are asked for.
     */
    private Map<String, Node> orgContentLibrary() throws JSONException {
        Node org = nodes.get(orgId);
        if (!org.lists.containsKey("content_library_boards")) {
            org.list("content_library_boards");
            JSONArray file = assetList(CONTENT_LIBRARY_FILE);
            for (int i = 0; i < file.length(); i++) {
                JSONObject b = file.getJSONObject(i);
                Node board = newNode("b");
                board.props.put("name", b.optString("name"));
                board.props.put("description", b.optString("description"));
                board.props.put("is_default", b.optBoolean("is_default"));
                board.props.put("is_content_library", true);
                board.props.put("updated_time", now()); // made by the admin one after another: the library sorts by date
                JSONArray files = b.optJSONArray("files");
                for (int j = 0; files != null && j < files.length(); j++) {
                    Node f = addItem(board, "files", new JSONObject().put("name", files.getString(j)).put("last_modified_time", now()));
                    f.props.put("first_page", addItem(f, "pages", new JSONObject().put("file", f.id)).id);
                }
                JSONArray templates = b.optJSONArray("templates"); // action templates (title, type) of the board
                for (int j = 0; templates != null && j < templates.length(); j++) {
                    addItem(board, "transactions", new JSONObject(templates.getJSONObject(j).toString()).put("is_template", true));
                }
                addItem(org, "content_library_boards", new JSONObject().put("board_id", board.id));
            }
        }
        return org.list("content_library_boards");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A workflow of the board as the template t describes it (roles kept as JSON text, as the models read them). */
    private Node addWorkflow(Node board, JSONObject t, boolean template) throws JSONException {
        JSONObject wf = new JSONObject().put("name", t.optString("name")).put("description", t.optString("description"))
                .put("welcome_msg", t.optString("welcome_msg")).put("is_template", template);
        Object roles = t.opt("roles");
        if (roles != null) {
            wf.put("roles", roles.toString());
        }
        Node workflow = addItem(board, "workflows", wf);
        JSONArray steps = t.optJSONArray("steps");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject step = new JSONObject(steps.getJSONObject(i).toString());
            // order numbers 100 apart, as the app numbers steps (MilestoneViewModel: after the current one = its number + 100)
            step.put("type", step.optInt("type", 5)).put("order_number", step.optDouble("order_number", (i + 1) * 100))
                    .put("is_visible", step.optBoolean("is_visible", true)).put("workflow", workflow.id);
            addItem(workflow, "steps", step);
        }
        JSONArray variables = t.optJSONArray("variables");
        for (int i = 0; variables != null && i < variables.length(); i++) {
            addItem(workflow, "variables", new JSONObject(variables.getJSONObject(i).toString()));
        }
        workflow.props.put("total_steps", (long) workflow.list("steps").size());
        workflow.props.put("total_steps_all", (long) workflow.list("steps").size());
        return workflow;
    }

    /**
     * USE_WORKFLOW_TEMPLATE: a new flow conversation (type 100) with a copy of the template's
     * workflow and steps (an empty workflow without a template), named as asked.
     */
    private Node useTemplate(JSONObject p) throws JSONException {
        Node template = node(p.optString("template_board_id"));
        Node source = template == null ? null : node(template.str("workflow"));
        JSONObject t = new JSONObject().put("name", p.optString("name")).put("description", p.optString("description"));
        if (source != null) {
            t.put("welcome_msg", source.str("welcome_msg"));
            if (!source.str("roles").isEmpty()) {
                t.put("roles", source.str("roles"));
            }
            JSONArray steps = new JSONArray();
            for (Node step : source.list("steps").values()) {
                JSONObject copy = new JSONObject();
                for (String key : new String[]{"name", "description", "type", "order_number", "is_visible"}) {
                    copy.put(key, step.props.get(key));
                }
                steps.put(copy);
            }
            t.put("steps", steps);
            JSONArray variables = new JSONArray();
            for (Node v : source.list("variables").values()) {
                variables.put(new JSONObject(v.props));
            }
            t.put("variables", variables);
        }
        JSONObject params = new JSONObject(p.toString());
        params.remove("properties");
        params.remove("variables");
        Node board = newBoard(put(params, "type", 100), "boards");
        board.props.put("is_project", true); // a flow conversation opens as a workspace (AndroidUtils.createChatIntent)
        for (Node property : template == null ? Collections.<Node>emptyList() : template.list("properties").values()) {
            // the template's properties, with the values the new board is given (by group_sequence)
            JSONObject copy = new JSONObject(property.props);
            JSONArray given = p.optJSONArray("properties");
            for (int i = 0; given != null && i < given.length(); i++) {
                if (given.getJSONObject(i).optLong("group_sequence") == number(property.props.get("group_sequence"))) {
                    copy.put("value", given.getJSONObject(i).optString("value"));
                }
            }
            addItem(board, "properties", copy);
        }
        Node workflow = addWorkflow(board, t, false);
        workflow.props.put("status", 10); // the new flow runs (in progress): its steps' actions can be acted on
        if (template != null) {
            workflow.props.put("template_board_id", template.id);
        }
        JSONArray sent = p.optJSONArray("variables");
        JSONArray given = new JSONArray();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            // the flow's variables by name, as sent: a role's assignee (the value the app gives) or a variable's value
            JSONObject v = sent.getJSONObject(i);
            JSONObject o = put(put(new JSONObject(), "name", v.optString("variable_name")), "string_value", v.optString("variable_value"));
            if (v.has("var_type_custom")) {
                put(o, "var_type_custom", v.opt("var_type_custom"));
            }
            given.put(v.optBoolean("variable_is_team") ? put(o, "is_team", true) : o);
            Node invited = v.optBoolean("no_auto_invite_role_user", true) ? null : findUser(v.optString("variable_value"));
            if (invited != null) { // the role's user, not yet on the board (no_auto_invite_role_user false), is invited
                join(board, invited, "boards");
            }
        }
        try {
            updateVariables(workflow, put(new JSONObject(), "UPDATE", given));
        } catch (Failure cannot) { // the workflow was just made
        }
        board.props.put("workflow", workflow.id);
        changed(board);
        return board;
    }

    /**
     * UPDATE_WORKFLOW_VARIABLE: the ADD / UPDATE / DELETE arrays of a workflow's variables, by name.
     * A name of one of the workflow's roles (kept as JSON text under "roles") changes that role (its
     * assignee in string_value); an ADD without var_type_custom is a new role (WorkflowInteractor.addRoles);
     * the others are items of the workflow's "variables" list (workspace variables).
     */
    private JSONObject updateVariables(Node workflow, JSONObject p) throws Failure, JSONException {
        if (workflow == null) {
            throw new Failure(404, "no such workflow");
        }
        JSONArray roles = workflow.str("roles").isEmpty() ? new JSONArray() : new JSONArray(workflow.str("roles"));
        JSONArray changedRoles = new JSONArray();
        for (String op : new String[]{"ADD", "UPDATE", "DELETE"}) {
            JSONArray array = p.optJSONArray(op);
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String name = o.optString("name");
                int role = -1;
                for (int j = 0; j < roles.length(); j++) {
                    if (name.equals(roles.getJSONObject(j).optString("name"))) {
                        role = j;
                    }
                }
                Node variable = null;
                for (Node v : workflow.list("variables").values()) {
                    if (v.str("name").equals(name)) {
                        variable = v;
                    }
                }
                if (role >= 0 || (op.equals("ADD") && !o.has("var_type_custom"))) {
                    changedRoles.put(put(new JSONObject(o.toString()), "operation", op));
                }
                if (op.equals("DELETE")) {
                    if (role >= 0) {
                        roles.remove(role);
                    }
                    if (variable != null) {
                        delete(variable);
                    }
                } else if (role >= 0 || (op.equals("ADD") && !o.has("var_type_custom"))) {
                    JSONObject r = role >= 0 ? roles.getJSONObject(role) : new JSONObject();
                    for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        r.put(key, o.get(key));
                    }
                    if (role < 0) {
                        roles.put(r);
                    }
                } else if (variable != null) {
                    setProps(variable, o);
                    changed(variable);
                } else {
                    addItem(workflow, "variables", o);
                }
            }
        }
        workflow.props.put("roles", roles.toString());
        changed(workflow);
        for (Map.Entry<String, Sub> e : new ArrayList<>(subs.entrySet())) {
            // the roles are variables of the workflow too: its variables' subscribers hear of their changes
            if (changedRoles.length() > 0 && workflow.id.equals(e.getValue().node) && "variables".equals(e.getValue().property)) {
                push(e.getKey(), put(new JSONObject(), "variables", changedRoles));
            }
        }
        return new JSONObject();
    }

    private boolean hasFlag(Node n, String key) {
        Object v = value(n, key, 0);
        return v instanceof Boolean && (Boolean) v;
    }

    private boolean isIn(Node n, Node owner) {
        for (Node p = n; p != null; p = p.parent) {
            if (p == owner) {
                return true;
            }
        }
        return false;
    }

    private JSONObject setAndAnswer(Node n, String key, Object value) throws Failure {
        if (n == null) {
            throw new Failure(404, "no such object");
        }
        if (value == null) {
            n.props.remove(key);
        } else {
            n.props.put(key, value);
        }
        changed(n);
        return new JSONObject();
    }

    /** The signed-in user's conversations (boards marked is_conversation) whose members are exactly those users and me. */
    private List<Node> conversationsWith(List<String> userIds) {
        List<Node> found = new ArrayList<>();
        java.util.Set<String> asked = new java.util.HashSet<>(userIds);
        asked.add(user);
        for (Node ub : boardsOf("boards", 0)) {
            Node board = node(ub.str("board_id"));
            if (board == null || !hasFlag(board, "is_conversation")) {
                continue;
            }
            List<String> members = new ArrayList<>();
            for (Node m : board.list("users").values()) {
                members.add(m.str("user_id"));
            }
            if (asked.equals(new java.util.HashSet<>(members))) {
                found.add(ub);
            }
        }
        return found;
    }

    /** The pending user an invitation to an email or phone with no account makes (no password: not signed in to). */
    /** Adds the user to the owner's "contacts" unless already there. */
    private void addContact(Node owner, String userId) throws JSONException {
        for (Node c : owner.list("contacts").values()) {
            if (userId.equals(c.str("user_id"))) {
                return;
            }
        }
        addItem(owner, "contacts", new JSONObject().put("user_id", userId));
    }

    private Node invitee(JSONObject p) {
        Node u = newNode("u");
        u.props.put("user_id", u.id);
        for (String key : new String[]{"email", "phone_number", "first_name", "last_name", "name"}) {
            u.props.put(key, p.optString(key));
        }
        u.props.put("created_time", now());
        accounts.put(accountKey(p.optString("email"), p.optString("phone_number")), u.id);
        return u;
    }

    /** Confirms a relation on both sides and, unless told not to, gives the pair a relation board. */
    private String confirm(Node relation, boolean noBoard) throws Failure {
        relation.props.put("status", 20);
        changed(relation);
        Node peer = node(relation.str("peer_relation_id"));
        if (peer != null) {
            peer.props.put("status", 20);
            changed(peer);
        }
        if (noBoard) {
            return "";
        }
        Node other = findUser(relation.str("user_id"));
        Node board = newBoard(put(new JSONObject(), "is_relation", true), "boards");
        if (other != null) {
            join(board, other, "boards");
        }
        return board.id;
    }

    private JSONObject searchMembers(Node container, Node item, JSONObject p) throws JSONException {
        Node group = item != null ? item : container != null ? container : nodes.get(orgId);
        String keyword = p.optString("keyword").toLowerCase(Locale.ROOT);
        List<String> ids = new ArrayList<>(param(p, "user_ids"));
        ids.addAll(param(p, "user_id"));
        JSONArray found = new JSONArray();
        int start = p.optInt("start", 0);
        int limit = p.optInt("limit", Integer.MAX_VALUE);
        int index = 0;
        for (Node m : group == null ? Collections.<Node>emptyList() : group.list("group_users").values()) {
            JSONObject e = entry(m);
            String text = (e.optString("name") + " " + e.optString("email") + " " + e.optString("phone_number")).toLowerCase(Locale.ROOT);
            boolean match = text.contains(keyword)
                    && (ids.isEmpty() || ids.contains(m.str("user_id")))
                    && (!p.has("email") || p.optString("email").equalsIgnoreCase(e.optString("email")))
                    && (!p.has("phone_number") || p.optString("phone_number").equals(e.optString("phone_number")))
                    // filter_client: the org's clients only (not internal, role 100), the caller not among them
                    && (!p.optBoolean("filter_client") || !user.equals(m.str("user_id")) && !Boolean.TRUE.equals(value(m, "is_org_member", 0)));
            if (match && index++ >= start && found.length() < limit) {
                found.put(e);
            }
        }
        if (group != null && group == nodes.get(orgId) && (p.has("email") || p.has("phone_number"))) {
            // an invited email or phone not signed up yet is the org's pending member
            for (Node invitation : group.list("invitations").values()) {
                if (Boolean.TRUE.equals(invitation.props.get("is_pending"))
                        && (!p.has("email") || p.optString("email").equalsIgnoreCase(invitation.str("email")))
                        && (!p.has("phone_number") || p.optString("phone_number").equals(invitation.str("phone_number")))) {
                    found.put(entry(invitation));
                }
            }
        }
        return new JSONObject().put("group_users", found).put("group_manager_users", new JSONArray());
    }

    /** RETRIEVE_LIST (and the timeline): the list's entries, plus a subscription when asked. */
    private JSONObject retrieveList(Request r, Node container, Node item) throws Failure, JSONException {
        String property = r.getType().equals("RETRIEVE_TIMELINE_V1") ? "boards" : r.getDetails().optString("property");
        Node owner = item != null ? item : container;
        if (owner == null && r.getObjectId() == null && r.getItemId() == null) {
            owner = me();
        }
        if (owner == null || empty(property)) {
            throw new Failure(404, "no such list: " + property);
        }
        if (r.isSubscribe() || r.getFlag("retrieve_all")) {
            // retrieve_all: the live meeting's lists (rosters, comments, pages) stay open as a subscription does
            subs.put(r.getRequestId(), new Sub(owner.id, property));
        }
        Collection<Node> items = owner.list(property).values();
        if ("boards".equals(property) && owner.id.equals(user)) {
            items = boardsOf("boards", 0);
            items.removeIf(ub -> hasFlag(ub, "is_archive") || hasFlag(nodes.get(ub.str("board_id")), "is_temp"));
        }
        if ("acd_boards".equals(property) && owner.id.equals(user)) {
            items = boardsOf("boards", 0); // the user's live chats: their userboards of live chat (ACD) boards
            items.removeIf(ub -> !hasFlag(nodes.get(ub.str("board_id")), "is_acd"));
        }
        return new JSONObject().put(property, entries(items));
    }

    /** RETRIEVE_PROPERTY: the values asked for; a download first reports its progress (PENDING). */
    private JSONObject retrieveProperty(Request r, ErrorCallback callback) throws Failure, JSONException {
        JSONObject properties = new JSONObject();
        for (String key : param(r.getDetails(), "properties")) {
            Object v = read(r.getObjectId(), r.getItemId(), key);
            if (v == null && r.isDownload()) {
                throw new Failure(404, "no " + key);
            }
            properties.put(key, v == null ? "" : v instanceof Collection ? new JSONArray((Collection<?>) v) : v);
            if (r.isDownload() && callback != null) {
                long size = new File(String.valueOf(v)).length();
                JSONObject progress = new JSONObject().put("bytes_done", size).put("bytes_total", size);
                onMain(() -> callback.onResponse(new Response(r.getRequestId(), Response.ResponseStatus.PENDING, 0, "", progress),
                        r.getRequestId()));
            }
        }
        return new JSONObject().put("properties", properties);
    }

    /** The item an UPDATE_/DELETE_ request names: its item, an id parameter naming one, else its object. */
    private Node target(Request r) {
        Node step = node(r.getDetails().optString("step_id", r.getDetails().optString("milestone_id")));
        if (step != null && step.parent != null) {
            return step; // a step of the workflow the request names as its item (DELETE_/UPDATE_WORKFLOW_STEP)
        }
        Node item = node(r.getItemId());
        if (item != null && item.parent != null) {
            return item;
        }
        JSONObject p = r.getDetails();
        for (Iterator<String> it = p.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.endsWith("_id") && !key.startsWith("to_") && !key.startsWith("from_") && node(p.optString(key)) != null
                    && node(p.optString(key)).parent != null) {
                return node(p.optString(key));
            }
        }
        Node container = item != null ? item : node(r.getObjectId());
        if (container == null && p.has("meet_key")) {
            try {
                return meetByKey(p.optString("meet_key"));
            } catch (Failure e) {
                return null;
            }
        }
        return container;
    }

    /**
     * The rest, by the verb that starts the type: CREATE_/ADD_/COPY_ add an item to the list the
     * noun names; UPDATE_/SET_/RESET_/REOPEN_/MOVE_/TRANSFER_/REPLACE_/BATCH_UPDATE_ change the item
     * named; DELETE_/REMOVE_/CANCEL_ delete it (or the items a list parameter names); READ_/QUERY_/
     * GET_ read it. Anything else is refused (400).
     */
    private JSONObject generic(Request r, Node container, Node item) throws Failure, JSONException {
        String type = r.getType().replaceFirst("^USER_", "");
        JSONObject p = r.getDetails();
        String verb = type.contains("_") ? type.substring(0, type.indexOf('_')) : type;
        String noun = type.substring(verb.length()).replaceFirst("^_", "");
        switch (verb) {
            case "CREATE":
            case "ADD":
            case "COPY":
            case "UPLOAD": {
                Node owner = item != null ? item : container != null ? container : me();
                String list = listOf(noun);
                if (p.has("to_board_id")) {
                    owner = node(p.optString("to_board_id"));
                }
                if (owner == null) {
                    throw new Failure(404, "no such object");
                }
                JSONArray many = p.optJSONArray(list);
                if (many != null && verb.equals("CREATE") && many.optJSONObject(0) != null) {
                    JSONArray ids = new JSONArray();
                    for (int i = 0; i < many.length(); i++) {
                        ids.put(addItem(owner, list, many.optJSONObject(i)).id);
                    }
                    return new JSONObject().put(list, ids);
                }
                JSONObject props = new JSONObject(p.toString());
                Node source = node(p.optString(singular(list) + "_id"));
                if (verb.equals("COPY") && source != null) {
                    for (Map.Entry<String, Object> e : source.props.entrySet()) {
                        if (!props.has(e.getKey())) {
                            props.put(e.getKey(), e.getValue());
                        }
                    }
                }
                Node n = addItem(owner, list, props);
                if (owner.parent == null && !owner.id.startsWith("u") && !owner.id.startsWith("o")) {
                    feed(owner, singular(list) + "_id", n.id);
                }
                JSONObject answer = entry(n).put(singular(list) + "_id", n.id);
                answer.put(list, new JSONArray().put(n.id));
                return answer;
            }
            case "UPDATE":
            case "SET":
            case "RESET":
            case "REOPEN":
            case "MOVE":
            case "TRANSFER":
            case "REPLACE":
            case "BATCH":
            case "LOCAL":
            case "TRANSACTION":
            case "REACTIVATE": {
                Node t = target(r);
                if (t == null) {
                    throw new Failure(404, "no such object");
                }
                JSONObject changes = new JSONObject(p.toString());
                for (String op : new String[]{"ADD", "UPDATE", "DELETE"}) {
                    changes.remove(op);
                }
                if (t.id.equals(changes.optString("item_id"))) {
                    changes.remove("item_id"); // names the item changed (UPDATE_ACTION_ITEM), not a property of it
                }
                if (type.equals("RESET_TRANSACTION_STATUS") || type.equals("RESET_SIGNATURE_STATUS") || verb.equals("REOPEN")) {
                    changes.put("status", 0);
                }
                if ((type.equals("RESET_SIGNATURE_STATUS") || type.equals("REOPEN_BOARD_SIGNATURE")) && number(t.props.get("status")) != 0) {
                    // a sign file that was sent (a declined one too) goes back to signing (20): its signees sign it again
                    changes.put("status", 20);
                    for (Node sg : t.list("signee").values()) {
                        sg.props.remove("msg");
                        sg.props.remove("is_submitted");
                        changed(sg);
                    }
                }
                if (type.equals("REOPEN_TRANSACTION")) {
                    // a reopened transaction and its steps wait for their assignees again, as a new one (status 10)
                    changes.put("status", 10);
                    for (Node st : t.list("steps").values()) {
                        st.props.remove("btn_id");
                        st.props.put("status", 0);
                        changed(st);
                    }
                }
                setProps(t, changes);
                batch(t, p);
                changed(t);
                for (Node step : new ArrayList<>(nodes.values())) { // the flow steps of a to-do or action: its assignees now
                    if ("steps".equals(step.list) && t.id.equals(step.str("base_object")) && "workflows".equals(step.parent.list)) {
                        step.props.put("assignees", assignees(step.parent.parent, t));
                        changed(step);
                    }
                }
                if ("todos".equals(t.list) && Boolean.TRUE.equals(t.props.get("is_completed"))
                        || "transactions".equals(t.list) && number(t.props.get("status")) == 30) {
                    actionDone(t);
                }
                return entry(t).put("elements", entries(t.list("elements").values()));
            }
            case "DELETE":
            case "REMOVE":
            case "CANCEL": {
                List<String> ids = new ArrayList<>();
                for (String key : new String[]{"files", "references", "elements", "notifications", "userboard_id", "usertag_id"}) {
                    ids.addAll(param(p, key));
                }
                if (ids.isEmpty()) {
                    Node t = target(r);
                    if (t == null || t.parent == null) {
                        throw new Failure(404, "no such item");
                    }
                    ids.add(t.id);
                }
                for (String id : ids) {
                    Node n = node(id);
                    if (n != null && n.parent != null) {
                        delete(n);
                    }
                }
                return new JSONObject();
            }
            case "READ":
            case "QUERY":
            case "GET": {
                Node t = target(r);
                if (t == null) {
                    throw new Failure(404, "no such object");
                }
                return entry(t);
            }
            default:
                throw new Failure(400, "unknown request type " + r.getType());
        }
    }

    /** The ADD / UPDATE / DELETE arrays of a batch request, applied to the target's items. */
    private void batch(Node target, JSONObject p) throws JSONException {
        for (String op : new String[]{"ADD", "UPDATE", "DELETE"}) {
            JSONArray array = p.optJSONArray(op);
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                Node n = o == null ? node(array.optString(i)) : node(o.optString("id"));
                if (op.equals("ADD")) {
                    addItem(target, "elements", o);
                } else if (n != null && op.equals("UPDATE")) {
                    setProps(n, o);
                    changed(n);
                } else if (n != null) {
                    delete(n);
                }
            }
        }
    }

    /** A copy of the file (with its pages) in the board's files. */
    private Node copyFile(Node to, Node source) throws JSONException {
        Node file = addItem(to, "files", new JSONObject());
        for (Map.Entry<String, Object> e : source.props.entrySet()) {
            file.props.putIfAbsent(e.getKey(), e.getValue());
        }
        for (Node page : source.list("pages").values()) {
            Node copied = addItem(file, "pages", new JSONObject(page.props).put("file", file.id));
            if (page.id.equals(source.str("first_page"))) {
                file.props.put("first_page", copied.id);
            }
        }
        return file;
    }

    /** The list a request's noun names: CREATE_TODO -> todos, ADD_WORKFLOW_STEP -> steps. */
    private static String listOf(String noun) {
        String n = noun.toLowerCase(Locale.ROOT).replaceFirst("^(workflow|board|signature|meet|transaction|todo)_(?=(step|milestone|variable|reference|signature|reminder|attachment_from_file)$)", "");
        n = n.replace("attachment_from_file", "reference");
        if (n.equals("reference") && noun.startsWith("TRANSACTION")) {
            n = "transaction_reference";
        }
        return n.endsWith("s") ? n : n + "s";
    }

    private static String singular(String list) {
        return list.endsWith("s") ? list.substring(0, list.length() - 1) : list;
    }

    // =============================================================================================
    // the rest of the client core: nothing to do here

    @Override
    public synchronized void initialize(Context context, BinderSdkConfig config) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void addBundleListener(BundleListener bundleListener) {
    }

    @Override
    public void addMessageListener(MessageListener messageListener) {
    }

    @Override
    public void setServerUrl(String serverUrl) {
    }

    @Override
    public void addSessionListener(SessionListener sessionListener) {
    }

    @Override
    public void setNetworkAccess(String id, boolean disabled) {
    }

    @Override
    public void addNetworkListener(NetworkListener networkListener) {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void reconnect() {
    }

    @Override
    public void startSync() {
    }

    @Override
    public void addErrorListener(AccessChecker listener) {
    }

    @Override
    public void setProxyConfig(BinderSdkProxyConfig proxyConfig) {
    }

    @Override
    public void setDeviceId(String deviceId) {
    }

    @Override
    public void addSdkListener(UsageSource usageListener) {
    }
}
