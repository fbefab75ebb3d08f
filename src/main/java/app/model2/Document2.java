/*
 * Represents a file in a board and turns its string-id properties into lightweight model objects
 * bound to the same board id: parent folder, creator, first page, original resource, signature and
 * transaction. Most getters read a server property on each call. The parent, creator, first-page
 * and original-resource getters keep the last object in a field, rebuild it only when the id
 * property changes, and clear it when the id is empty. getPages sends a list request whose
 * callback fills the list it returns. Conversion status, progress, highlight, board id and a local
 * display name are held in fields set by callers.
 */
package app.model2;

import files.FileUtils;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.client.SdkClient;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class Document2 extends BaseObject {
    private String highlight;
    private Binder2 originalSignature;
    private BoardUser creator;
    private float progress;
    private int covertStatus = 0;
    private String boardId;
    private Transaction attachedTransaction;
    private BinderPage firstPage;
    private Folder parentFolder;
    protected Document3 originalResource;

    public Document2() {

    }

    /**
     * Builds a RETRIEVE_LIST request for this file's "pages" property and returns the list at
     * once. Entries are added only inside the callback, and only on a SUCCESS response. Each entry
     * is a BinderPage carrying the returned id and this file's board id. Null data entries are
     * skipped, and a failed response leaves the list empty.
     */
    public List<BinderPage> getPages() {
        final List<BinderPage> pages = new ArrayList<BinderPage>();

        String requestId = UUID.randomUUID().toString();
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(id);
        req.setObjectId(objectId);
        req.addParam("property", "pages");

        client.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response r, String errMsg) {
                if (r.getStatus() == Response.ResponseStatus.SUCCESS) {
                    for (ResponseData entry : r.getData().getDataList("pages")) {
                        if (entry == null) continue;
                        String id = entry.getString("id");
                        BinderPage p = new BinderPage();
                        p.setId(id);
                        p.setObjectId(objectId);
                        pages.add(p);
                    }
                }
            }
        });

        return pages;
    }

    /**
     * Reuses the cached Folder while its id matches the "parent" property and replaces it when the
     * id changes, so repeated calls return the same instance. An empty parent id resets the cache
     * and returns null.
     */
    public Folder getParent() {
        String parentId = getStringProperty("parent");
        if (!TextUtils.isEmpty(parentId)) {
            if (parentFolder == null || !Objects.equals(parentFolder.getId(), parentId)) {
                parentFolder = new Folder();
                parentFolder.setId(parentId);
                parentFolder.setObjectId(objectId);
            }
        } else {
            parentFolder = null;
        }

        return parentFolder;
    }

    public String getPin() {
        return getStringProperty("pin");
    }

    public long getSequence() {
        return getLongProperty("sequence");
    }

    public int getFileCovertStatus() {
        return getIntProperty("file_covert_status");
    }

    /** The file's conversion status (80: converted). */
    public int getFileStatus() {
        return getFileCovertStatus();
    }

    /**
     * Works from the locally set covertStatus and progress, not from the server property. Status
     * 30 gives 100, and status 10 scales the fraction, e.g. progress 0.42 returns 42. Any other
     * status returns 0.
     */
    public float getProgress() {
        switch (covertStatus) {
            case 30:
                return 100f;
            case 10:
                return progress * 100f;
        }
        return 0;
    }

    /**
     * The transaction object is built once, on the first call that finds a non-empty id, and is
     * returned unchanged afterwards even if the property later holds another id.
     */
    public Transaction getAttachedTransaction() {
        String transactionId = getStringProperty("attached_transaction");
        if (attachedTransaction == null && !TextUtils.isEmpty(transactionId)) {
            attachedTransaction = new Transaction();
            attachedTransaction.setId(transactionId);
            attachedTransaction.setObjectId(objectId);
        }
        return attachedTransaction;
    }

    public long getUpdatedTime() {
        return getLongProperty("updated_time");
    }

    public boolean hasOriginalResource() {
        return getOriginalResource() != null;
    }

    public Boolean hasOriginalSignature() {
        return getBooleanProperty("has_original_signature");
    }

    public boolean isAttachment() {
        return getBooleanProperty("is_attachment");
    }

    public boolean isClientResource() {
        return getBooleanProperty("is_client_resource");
    }

    public boolean isDeleted() {
        return getBooleanProperty("is_deleted");
    }

    /**
     * True when the parent and the argument are both null, are the same instance, or are equal by
     * equals. A file with no parent therefore counts as a child of null.
     */
    public boolean isChildOf(Folder folder) {
        BaseObject parent = getParent();
        return parent == folder || (parent != null && parent.equals(folder));
    }

    public boolean isFileConverted() {
        int status = getFileCovertStatus();
        // Reads the server property, unlike getProgress. Only statuses 20 and 30 count as
        // converted; 10 is still converting.
        return status == 20 || status == 30;
    }

    public boolean isServerFile() {
        return getBooleanProperty("is_server_file");
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setCovertStatus(int covertStatus) {
        this.covertStatus = covertStatus;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Builds a new Binder2 with this file's own id and board id on every call; nothing is cached
     * or sent.
     */
    public Binder2 createSignature() {
        Binder2 signatureRequest = new Binder2();
        signatureRequest.setId(getId());
        signatureRequest.setObjectId(getObjectId());
        return signatureRequest;
    }

    public String getBoardId() {
        if (TextUtils.isEmpty(boardId)) {
            boardId = getStringProperty("board_id");
        }
        return boardId;
    }

    public String getDescription() {
        return getStringProperty("description");
    }

    /**
     * Prefers original_created_time and falls back to created_time only when the former reads as
     * 0.
     */
    public long getCreatedTime() {
        long time = getOriginalCreatedTime();
        if (time != 0) {
            return time;
        }
        return getLongProperty("created_time");
    }

    public int getCovertStatus() {
        return covertStatus;
    }

    /**
     * The creator is cached the same way as the parent folder: rebuilt when the creator id changes
     * and cleared to null when that id is empty.
     */
    public BoardUser getCreator() {
        String ownerId = getStringProperty("creator");
        if (!TextUtils.isEmpty(ownerId)) {
            if (creator == null || !Objects.equals(creator.getId(), ownerId)) {
                creator = new BoardUser(objectId, ownerId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    public String getCustomInfo() {
        return getStringProperty("custom_info");
    }

    /** The file's content: its original resource. */
    public Document3 getContent() {
        return getOriginalResource();
    }

    /** A name given locally (a file not yet on the server); null reads the server's. */
    private String localDisplayName;

    /**
     * Any non-null local name wins over the server's display_name, including an empty string set
     * through setDisplayName.
     */
    public String getDisplayName() {
        return localDisplayName != null ? localDisplayName : getStringProperty("display_name");
    }

    public void setDisplayName(String displayName) {
        this.localDisplayName = displayName;
    }

    /**
     * Tries the thumbnail for the original resource's display name first. It falls back to this
     * file's own name when there is no original resource or the first lookup gives an empty URL.
     */
    public String getThumbnailUrl() {
        String url = null;
        Document3 original = getOriginalResource();

        if (original != null) {
            url = FileUtils.getThumbnailUrl(original.getDisplayName());
        }

        if (TextUtils.isEmpty(url)) {
            url = FileUtils.getThumbnailUrl(getName());
        }

        return url;
    }

    public BinderPage getFirstPage() {
        String firstPageId = getStringProperty("first_page");
        if (!TextUtils.isEmpty(firstPageId)) {
            if (firstPage == null || !Objects.equals(firstPageId, firstPage.getId())) {
                firstPage = new BinderPage();
                firstPage.setId(firstPageId);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public long getLastModifiedTime() {
        return getLongProperty("last_modified_time");
    }

    /** The file is hidden from the binder's file lists. */
    public boolean isHidden() {
        return super.getBoolean("is_hidden");
    }

    /** The text a search matched in this file. */
    public String getHighlight() {
        return highlight;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    /**
     * Falls back to the first page's name when the name property is empty. If there is no first
     * page either, the empty or null property value is returned.
     */
    public String getName() {
        String name = getStringProperty("name");
        if (TextUtils.isEmpty(name)) {
            BinderPage firstPage = getFirstPage();
            if (firstPage != null) {
                name = firstPage.getName();
            }
        }
        return name;
    }

    public long getOriginalCreatedTime() {
        return getLongProperty("original_created_time");
    }

    /**
     * hasOriginalResource, getContent and getThumbnailUrl all go through this method, so an empty
     * original_resource id makes each of them see no resource.
     */
    public Document3 getOriginalResource() {
        String originalId = getStringProperty("original_resource");
        if (!TextUtils.isEmpty(originalId)) {
            if (originalResource == null || !Objects.equals(originalResource.getId(), originalId)) {
                originalResource = new Document3();
                originalResource.setId(originalId);
                originalResource.setObjectId(objectId);
            }
        } else {
            originalResource = null;
        }
        return originalResource;
    }

    /**
     * Cached once, like getAttachedTransaction: later changes to original_signature are not picked
     * up after the first non-empty read.
     */
    public Binder2 getOriginalSignature() {
        String originalId = getStringProperty("original_signature");
        if (originalSignature == null && !TextUtils.isEmpty(originalId)) {
            originalSignature = new Binder2();
            originalSignature.setId(originalId);
            originalSignature.setObjectId(objectId);
        }
        return originalSignature;
    }

    /**
     * page_count is read as a long and narrowed to int.
     */
    public int getPageCount() {
        return (int) getLongProperty("page_count");
    }

    /** The folder that holds the file. */
    public Folder getFolder() {
        return getParent();
    }

    /** The binder (board) that holds this file. */
    public String getBinder() {
        return getObjectId();
    }

    /** The board the file comes from (as Feed.getSourceId). */
    public void setSourceId(String sourceId) {
        // Linked objects that are already cached keep the previous board id until their own id
        // property changes.
        setObjectId(sourceId);
    }

    /** The file may be viewed only, not changed. */
    public boolean isReadOnly() {
        return super.getBooleanProperty("is_read_only");
    }
}
