package app.model2;

import android.text.TextUtils;

import app.client.SdkClient;
import app.protocol.Request;
import app.protocol.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A view over one object of the client's store, or over one item inside it: the container object
 * id plus an optional item id ("" or null means the object itself). Property reads are synchronous
 * reads of the client's local store; they send no request.
 */
public class BaseObject {

    /**
     * The container object. {@code session}, {@code context}, {@code domain}, {@code boardId} and
     * {@code binderId} are the same id under the names subclasses use.
     */
    protected String objectId;
    protected String session;
    protected String context;
    protected String domain;
    protected String boardId;
    protected String binderId;
    /** The item within the container. {@code itemId} is the same id. */
    protected String id;
    protected String itemId;
    /** The client; {@code serviceClient}, {@code sdkClient} and {@code ServiceClient} are the same one. */
    protected SdkClient client;
    protected SdkClient serviceClient;
    protected SdkClient sdkClient;
    protected SdkClient ServiceClient;
    protected boolean offline;
    protected Map<String, Object> attributes = new HashMap<>();

    /**
     * Result of a resource operation: the first method gets the local path, the second the
     * progress, the third the failure. All three are default methods so listeners implement what
     * they need; onCompleted and onFailure are the names some listeners use for the first and third.
     */
    public interface Callback {

        default void onSuccess(String key, String value) {
            onCompleted(key, value);
        }

        default void onCompleted(String key, String value) {
        }

        default void onProgress(String key, long progress, long total) {
        }

        default void onError(String key, int errorCode, String errorMessage) {
            onFailure(key, errorCode, errorMessage);
        }

        default void onFailure(String key, int errorCode, String errorMessage) {
        }
    }

    public BaseObject() {
        this(SdkClient.getInstance(), null, null);
    }

    public BaseObject(String objectId) {
        this(SdkClient.getInstance(), objectId, null);
    }

    public BaseObject(String objectId, String itemId) {
        this(SdkClient.getInstance(), objectId, itemId);
    }

    public BaseObject(SdkClient client, String objectId, String itemId) {
        setClient(client);
        setObjectId(objectId);
        setId(itemId);
    }

    protected void setClient(SdkClient client) {
        this.client = client;
        this.serviceClient = client;
        this.sdkClient = client;
        this.ServiceClient = client;
    }

    public SdkClient getClient() {
        return client;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
        this.session = objectId;
        this.context = objectId;
        this.domain = objectId;
        this.boardId = objectId;
        this.binderId = objectId;
    }

    public String getDomain() {
        return objectId;
    }

    public void setDomain(String domain) {
        setObjectId(domain);
    }

    public String getSession() {
        return objectId;
    }

    public void setSession(String session) {
        setObjectId(session);
    }

    public String getContext() {
        return objectId;
    }

    public void setContext(String context) {
        setObjectId(context);
    }

    public String getToken() {
        return objectId;
    }

    public void setToken(String token) {
        setObjectId(token);
    }

    /** The user (access token) the object belongs to. */
    public void setAccessToken(String accessToken) {
        setObjectId(accessToken);
    }

    public String getAccessToken() {
        return objectId;
    }

    public String getBinderId() {
        return objectId;
    }

    /**
     * Set while a list of these objects is being sorted, cleared after. Objects that cache their
     * reads (UserBinder) keep them cached meanwhile; others have nothing to do.
     */
    public void setSortFlag(boolean sorting) {
    }

    public void setBinderId(String binderId) {
        setObjectId(binderId);
    }

    public String getBoardId() {
        return objectId;
    }

    public void setBoardId(String boardId) {
        setObjectId(boardId);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        this.itemId = id;
    }

    public String getItemId() {
        return id;
    }

    public void setItemId(String itemId) {
        setId(itemId);
    }

    /** Content-library objects are counted by their container. */
    public String getUniqueId() {
        return objectId;
    }

    /** The container (object) id; with getId it tells one item of one board apart. */
    public String getUuid() {
        return objectId;
    }

    /** The object stands for a real object on the server (it has an id). */
    public boolean isValid() {
        return objectId != null && !objectId.isEmpty();
    }

    /** Objects with a completion state (actions, to-dos, signature files) override this. */
    public boolean isCompleted() {
        return false;
    }

    public boolean isPlaceholder() {
        return getBoolean("is_placeholder");
    }

    /** The object's board runs a workflow. */
    public boolean isInWorkflow() {
        List<String> workflows = client == null ? null : client.getListProperty(objectId, "", "workflows");
        return workflows != null && !workflows.isEmpty();
    }

    /**
     * Objects of a workflow board are edited through their workflow step (its editor and flags
     * win over the object's own).
     */
    public boolean isEditable() {
        return isInWorkflow();
    }

    /** The workflow step this object is the base object of, or null. */
    public WorkflowStep getWorkflowStep() {
        if (client == null) {
            return null;
        }
        Request request = new Request("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.addParam("base_object_id", id);
        // a lookup in the core's own store: its answer is the response sendRequest returns
        Response response = client.sendRequest(request, null);
        if (response != null && response.getStatus() == Response.ResponseStatus.SUCCESS && response.getData() != null) {
            String stepId = response.getData().getString("step_id");
            if (!TextUtils.isEmpty(stepId)) {
                return new WorkflowStep(objectId, stepId);
            }
        }
        return null;
    }

    // ---- synchronous property reads from the client's store ----

    public String getString(String key) {
        if (client == null) {
            return "";
        }
        String value = client.getProperty(objectId, id, key);
        return value == null ? "" : value;
    }

    public String getStringProperty(String key) {
        return getString(key);
    }

    public String getProperty(String key) {
        return getString(key);
    }

    /** The property, or null when the object holds none: for the readers that test a property for null. */
    public String getStringOrNull(String key) {
        String value = getString(key);
        return value.isEmpty() ? null : value;
    }

    public long getLong(String key) {
        return client == null ? 0 : client.getLongProperty(objectId, id, key);
    }

    public long getLongProperty(String key) {
        return getLong(key);
    }

    public int getInt(String key) {
        return client == null ? 0 : client.getIntProperty(objectId, id, key);
    }

    public int getIntProperty(String key) {
        return getInt(key);
    }

    public boolean getBoolean(String key) {
        return client != null && client.getBooleanProperty(objectId, id, key);
    }

    public boolean getBooleanProperty(String key) {
        return getBoolean(key);
    }

    public float getFloat(String key, float defaultValue) {
        String value = getString(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloatProperty(String key, float defaultValue) {
        return getFloat(key, defaultValue);
    }

    /** A list property: the ids of items in the same object. */
    public ArrayList<String> getStringList(String key) {
        ArrayList<String> list = client == null ? null : client.getListProperty(objectId, id, key);
        return list == null ? new ArrayList<>() : list;
    }

    public List<String> getList(String key) {
        return client == null ? null : client.getListProperty(objectId, id, key);
    }

    public List<String> getListProperty(String key) {
        return getList(key);
    }

    // ---- resource operations: download a resource property to a local file ----

    /**
     * Downloads the resource named by the property {@code key}; the callback (an InitialsCallback
     * around a {@link Callback}) gets the progress and then the local path.
     */
    public void requestPath(String key, String requestId, SdkClient.ErrorCallback callback) {
        if (client == null) {
            return;
        }
        Request request = new Request("RETRIEVE_PROPERTY");
        request.setRequestId(TextUtils.isEmpty(requestId) ? UUID.randomUUID().toString() : requestId);
        request.setObjectId(objectId);
        request.setItemId(id);
        request.addDataItem("properties", Collections.singletonList(key));
        request.setDownload(true);
        client.sendRequest(request, callback);
    }

    public void requestResource(String key, String requestId, SdkClient.ErrorCallback callback) {
        requestPath(key, requestId, callback);
    }

    public void updateProperty(String key, String requestId, SdkClient.ErrorCallback callback) {
        requestPath(key, requestId, callback);
    }

    public void uploadFile(String key, String requestId, SdkClient.ErrorCallback callback) {
        requestPath(key, requestId, callback);
    }

    public void setString(String key, String requestId, SdkClient.ErrorCallback callback) {
        requestPath(key, requestId, callback);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseObject)) return false;
        BaseObject that = (BaseObject) o;
        return Objects.equals(objectId, that.objectId) && Objects.equals(normalize(id), normalize(that.id));
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectId, normalize(id));
    }

    private static String normalize(String s) {
        return s == null ? "" : s;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{objectId='" + objectId + "', id='" + id + "'}";
    }

    /**
     * A workflow step's stand-in object, shown until the step's own base object exists; the step's
     * base object replaces it when the steps update.
     */
    public boolean isMockedBaseObject() {
        return isPlaceholder();
    }

    /** The object may no longer be changed (renamed, signed, edited). */
    public boolean isLocked() {
        return getBoolean("is_locked");
    }
}
