package app.model2;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * References page or file to the binder.
 *
 */
public class BinderReference extends BaseObject {
    /** A file attached to the action (reference type 0; TransactionContract counts type-0 references as attachments). */
    public static final int TYPE_ATTACHMENT = 0;

    /**
     * Filled by getReferences and null until its first call.
     */
    private List<BaseObject> referencedItems;
    private BoardUser creator;
    /**
     * -1 means the sequence has not been read yet.
     */
    private long sequenceCache = -1;

    public BinderReference() {
    }

    /**
     * Create a binder reference item.
     *
     * @param session the session the item belongs to.
     * @param id      the ID of the binder reference item.
     */
    public BinderReference(String session, String id) {
        super(session, id);
    }

    public boolean isDeleted() {
        return super.getBooleanProperty(Keys.IS_DELETED);
    }

    /**
     * A non-success response or missing data leaves the list as getReferences cleared it.
     */
    private void onReferenceFilesLoaded(Response response, String rid) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            final ResponseData responseData = response.getData();
            if (responseData != null) {
                final List<ResponseData> list = responseData.getDataList(Keys.REFERENCE_FILES);
                if (list != null) {
                    for (ResponseData responseData1 : list) {
                        String id = responseData1.getString(Keys.ID);
                        final String type = responseData1.getString(Keys.TYPE);
                        addReferenceItem(type, id);
                    }
                }
            }
        }
    }

    /**
     * Only FILE and PAGE entries are kept; any other type is dropped without notice.
     */
    private void addReferenceItem(String type, String id) {
        if ("FILE".equals(type)) {
            final Document2 file = new Document2();
            file.setId(id);
            file.setSession(session);
            referencedItems.add(file);
        } else if ("PAGE".equals(type)) {
            final BinderPage page = new BinderPage();
            page.setId(id);
            page.setSession(session);
            referencedItems.add(page);
        }
    }

    /**
     * Gets the created time of the binder reference item.
     *
     * @return the created time of the binder reference item.
     */
    public final long getCreatedTime() {
        return getLongProperty(Keys.CREATED_TIME);
    }

    /**
     * Returns the creator of current binder reference item.
     *
     * @return the creator of current binder reference item.
     */
    public final BoardUser getCreator() {
        // The first non-empty creator is cached and never refreshed. An empty property is not
        // cached, so it is read again on the next call.
        if (creator == null) {
            String uid = super.getStringProperty(Keys.CREATOR);
            if (!TextUtils.isEmpty(uid)) {
                creator = new BoardUser(session, uid);
            }
        }
        return creator;
    }

    /**
     * Returns the step sequence number embedded in custom data.
     *
     * @return the step sequence number embedded in custom data.
     */
    public final Long getCustomDataStepSequence() {
        // Returns null when custom data is absent, is not JSON, or has no "step". The parse error
        // is only logged.
        final String customDataStr = getStringProperty(Keys.CUSTOM_DATA);
        if (!TextUtils.isEmpty(customDataStr)) {
            try {
                final JSONObject customDataObj = new JSONObject(customDataStr);
                return customDataObj.getLong(Keys.STEP);
            } catch (JSONException e) {
                Log.d("BinderReference", "getCustomDataStepSequence: {}", e.getMessage());
            }
        }
        return null;
    }

    /**
     * Return the ddr variable.
     *
     * @return the ddr variable.
     */
    public String getDdrVariable() {
        return getStringProperty(Keys.DDR_VARIABLE);
    }

    /** The file was attached as a support file (its "is_support_file"). */
    public boolean isSupportFile() {
        return getBooleanProperty("is_support_file");
    }

    /**
     * Gets the references that are in current binder reference item.
     *
     * @return the references that are in current binder reference item.
     */
    /** The referenced files: the same list as {@link #getReferences()}. */
    public List<BaseObject> getFiles() {
        return getReferences();
    }

    public List<BaseObject> getReferences() {
        // The same list instance is returned every time. It is cleared and then refilled, so a
        // list obtained earlier is emptied too.
        if (referencedItems == null) {
            referencedItems = new ArrayList<>();
        }

        referencedItems.clear();

        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setSession(session);
        request.setBoardId(boardId);
        request.setItemId(id); // the reference whose files are listed (session and boardId name its board)
        request.addParam("property", Keys.REFERENCE_FILES);

        serviceClient.send(request, this::onReferenceFilesLoaded);

        return referencedItems;
    }

    /**
     * Gets the sequence of current binder reference item.
     *
     * @return the sequence of current binder reference item.
     */
    public final long getSequence() {
        // A stored negative sequence is never cached and is read again on every call.
        if (sequenceCache < 0) {
            sequenceCache = getLongProperty(Keys.SEQUENCE);
        }
        return sequenceCache;
    }

    /**
     * Returns {@code true} if this binder reference is DDR or not.
     *
     * @return {@code true} if the binder reference is DDR or not.
     */
    public boolean isDdr() {
        return super.getBooleanProperty(Keys.IS_DDR);
    }

    public boolean isOriginalFileDeleted() {
        return super.getBooleanProperty(Keys.IS_ORIGINAL_FILE_DELETED);
    }

    /**
     * Gets the type of current binder reference item.
     *
     * @return the type of current binder reference item.
     */
    public final int getType() {
        return getIntProperty(Keys.TYPE);
    }

    /**
     * Gets the updated time of current binder reference item.
     *
     * @return the updated time of current binder reference item.
     */
    public final long getUpdatedTime() {
        return getLongProperty(Keys.UPDATED_TIME);
    }

    private interface Keys {
        String IS_DELETED = "is_deleted";
        String IS_ORIGINAL_FILE_DELETED = "is_original_file_deleted";
        String CREATED_TIME = "created_time";
        String CREATOR = "creator";
        String TYPE = "type";
        String SEQUENCE = "sequence";
        String UPDATED_TIME = "updated_time";
        String REFERENCE_FILES = "reference_files";
        String ID = "id";
        String CUSTOM_DATA = "custom_data";
        String STEP = "step";
        String IS_DDR = "is_ddr";
        String DDR_VARIABLE = "ddr_variable";
    }
}
