package app.protocol;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the server: a type, an id that its responses carry back, the object it is
 * addressed to (a container object and, optionally, an item in one of its lists), its parameters
 * (the "data" object) and its flags.
 * <p>
 * The container is named by any of the container setters (setBinderId, setBoardId, setSessionKey,
 * setAccessToken, setOrgId, ...). setObjectId names the container too, unless one of those was also
 * called: then it names the item.
 */
public class Request {

    private final String type;
    private String requestId;
    private String objectId;
    private String itemId;
    private final Map<String, String> containers = new LinkedHashMap<>();
    private final Map<String, String> targets = new LinkedHashMap<>();
    private final Map<String, Boolean> flags = new LinkedHashMap<>();
    private JSONObject data = new JSONObject();

    public Request(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setId(String requestId) {
        setRequestId(requestId);
    }

    // ---- addressing ----

    /** The container object: the one a container setter named, else the one setObjectId named. */
    public String getObjectId() {
        for (String id : containers.values()) {
            if (id != null && !id.isEmpty()) {
                return id;
            }
        }
        return objectId;
    }

    /** The item in the container: setItemId's, else setObjectId's when a container setter was also used. */
    public String getItemId() {
        if (itemId != null && !itemId.isEmpty()) {
            return itemId;
        }
        for (String id : containers.values()) {
            if (id != null && !id.isEmpty()) {
                return objectId;
            }
        }
        return null;
    }

    /** The value given to one addressing setter, by its name ("binder", "session_key", "org", "folder"...). */
    public String getTarget(String name) {
        return containers.containsKey(name) ? containers.get(name) : targets.get(name);
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setTarget(String itemId) {
        setItemId(itemId);
    }

    public String getWorkflowId() {
        return itemId;
    }

    public void setWorkflowId(String workflowId) {
        setItemId(workflowId);
    }

    private void setContainer(String name, String id) {
        containers.put(name, id);
    }

    public String getBinderId() {
        return containers.get("binder");
    }

    public void setBinderId(String binderId) {
        setContainer("binder", binderId);
    }

    public String getBinder() {
        return containers.get("binder");
    }

    public void setBinder(String binderId) {
        setContainer("binder", binderId);
    }

    public void setBoardId(String boardId) {
        setContainer("board", boardId);
    }

    public void setSession(String session) {
        setContainer("session", session);
    }

    public void setSessionKey(String sessionKey) {
        setContainer("session_key", sessionKey);
    }

    public void setAccessToken(String accessToken) {
        setContainer("access_token", accessToken);
    }

    public void setOrgId(String orgId) {
        setContainer("org", orgId);
    }

    public void setGroupId(String groupId) {
        setContainer("group", groupId);
    }

    public void setTargetId(String targetId) {
        setContainer("target", targetId);
    }

    public void setContext(String context) {
        setContainer("context", context);
    }

    public void setOwnerId(String ownerId) {
        setContainer("owner", ownerId);
    }

    public void setAvatarUrl(String id) {
        setContainer("avatar", id);
    }

    public String getUserId() {
        return containers.get("user");
    }

    public void setUserId(String userId) {
        setContainer("user", userId);
    }

    /** The folder a new file goes into. */
    public void setFolderId(String folderId) {
        targets.put("folder", folderId);
    }

    /** The server domain of an object that lives on another server. */
    public void setDomain(String domain) {
        targets.put("domain", domain);
    }

    // ---- parameters ----

    public Request addDataItem(String key, Object value) {
        if (value == null) {
            data.remove(key);
            return this;
        }
        try {
            data.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
        return this;
    }

    public Request put(String key, Object value) {
        return addDataItem(key, value);
    }

    public Request addParam(String key, Object value) {
        return addDataItem(key, value);
    }

    public Request addArg(String key, Object value) {
        return addDataItem(key, value);
    }

    public Request addArgument(String key, Object value) {
        return addDataItem(key, value);
    }

    public Request putParam(String key, Object value) {
        return addDataItem(key, value);
    }

    public Request putFlag(String key, Object value) {
        return addDataItem(key, value);
    }

    public Request putOption(String key, Object value) {
        return addDataItem(key, value);
    }

    public Request addOption(String key, Object value) {
        return addDataItem(key, value);
    }

    public Request addParameter(String key, Object value) {
        return addDataItem(key, value);
    }

    public Request addOptionalParam(String key, Object value) {
        return addDataItem(key, value);
    }

    public Request putBoolean(String key, boolean value) {
        return addDataItem(key, value);
    }

    /** A parameter that is on. */
    public Request addFlag(String key) {
        return addDataItem(key, Boolean.TRUE);
    }

    public boolean hasData() {
        return data.length() > 0;
    }

    public void setData(JSONObject data) {
        this.data = data == null ? new JSONObject() : data;
    }

    public void setJsonData(JSONObject data) {
        setData(data);
    }

    /** The parameters. */
    public JSONObject getDetails() {
        return data;
    }

    public JSONObject getData() {
        return data;
    }

    // ---- flags ----

    public boolean getFlag(String name) {
        return Boolean.TRUE.equals(flags.get(name));
    }

    /** The response stream stays open: later changes of what was read are pushed to the request id. */
    public void setSubscribe(boolean subscribe) {
        flags.put("subscribe", subscribe);
    }

    public boolean isSubscribe() {
        return getFlag("subscribe");
    }

    public void setKeepAlive(boolean keepAlive) {
        flags.put("keep_alive", keepAlive);
    }

    public void setRetrieveAll(boolean retrieveAll) {
        flags.put("retrieve_all", retrieveAll);
    }

    /** Download the resource read and report its progress. */
    public void setDownload(boolean download) {
        flags.put("download", download);
    }

    public void setNeedCallback(boolean download) {
        setDownload(download);
    }

    public void setRequireResponse(boolean download) {
        setDownload(download);
    }

    public void setCallbackEnabled(boolean download) {
        setDownload(download);
    }

    public void setFlag(boolean download) {
        setDownload(download);
    }

    public boolean isDownload() {
        return getFlag("download");
    }

    public void setFeed(boolean feed) {
        flags.put("feed", feed);
    }

    public void setSecure(boolean secure) {
        flags.put("secure", secure);
    }

    public void setOnlineOnly(boolean onlineOnly) {
        flags.put("online_only", onlineOnly);
    }

    public void setSessionRequired(boolean sessionRequired) {
        flags.put("session_required", sessionRequired);
    }

    public void setBoardSession(boolean boardSession) {
        flags.put("board_session", boardSession);
    }

    @Override
    public String toString() {
        return "Request{type=" + type + ", id=" + requestId + ", object=" + getObjectId() + ", item=" + getItemId()
                + (targets.isEmpty() ? "" : ", " + targets) + (flags.isEmpty() ? "" : ", flags=" + flags.keySet())
                + ", data=" + data + "}";
    }
}
