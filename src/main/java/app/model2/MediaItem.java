/*
 * Represents a comment or media item in a board, with an offline mode for items that exist only
 * locally. Online, the time, media-flag and duration getters read server properties again on each
 * call and overwrite their fields. Offline, those getters return the fields, which only the
 * offline setters may change. ensureMediaPath reserves a generated media path on the server, and
 * getAttachments resolves the item's references into the objects they point at.
 */
package app.model2;

import android.text.TextUtils;

import java.util.UUID;

import app.callbacks.InitialsCallback;
import app.protocol.Response;

public class MediaItem extends BaseObject {

    /** The comment is an annotation drawn on a page. */
    public boolean isAnnotation() {
        return super.getBoolean("is_annotation");
    }

    private BoardUser actor;
    private BinderPage page;
    private boolean offline = false;
    private boolean hasMedia;
    private long createdTime;
    private long updatedTime;
    private long mediaDuration;

    private String mediaPath;
    private String mediaUrl;

    /**
     * This setter and the other offline setters throw UnsupportedOperationException unless offline
     * was set, through the constructor or setOffline.
     */
    public void setCreatedTime(long time) {
        if (offline) {
            createdTime = time;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public void setHasMedia(boolean hasMedia) {
        if (offline) {
            this.hasMedia = hasMedia;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    /**
     * Turning offline off leaves locally set values in the fields until the next online getter
     * call overwrites them with server properties.
     */
    public void setOffline(boolean offline) {
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    public void setMediaUrl(String mediaUrl) {
        if (offline) {
            this.mediaUrl = mediaUrl;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public void setUpdatedTime(long time) {
        if (offline) {
            updatedTime = time;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public MediaItem() {
        this(false);
    }

    public MediaItem(boolean offline) {
        super();
        this.offline = offline;
    }

    public long getCreatedTime() {
        if (!offline) {
            createdTime = getLongProperty("created_time");
        }
        return createdTime;
    }

    /**
     * Never returns null. An empty actor id gives a fresh BoardUser with no id on every call,
     * while a non-empty id reuses the cached user until the id changes.
     */
    public BoardUser getActor() {
        String id = getStringProperty("actor");
        if (!TextUtils.isEmpty(id)) {
            if (actor == null || !id.equals(actor.getId())) {
                actor = new BoardUser();
                actor.setId(id);
                actor.setObjectId(objectId);
            }
        } else {
            actor = new BoardUser();
        }
        return actor;
    }

    public String getCustomInfo() {
        return getStringProperty("custom_info");
    }

    /**
     * mediaDuration is private and only this method writes it, so offline it stays 0. The rounded
     * value is stored back, e.g. 1500 becomes ceil(1.5) * 1000 = 2000, while 3000 stays 3000.
     */
    public long getMediaDuration() {
        if (!offline) {
            mediaDuration = getLongProperty("media_duration");
        }
        // Round up to a multiple of 1000.
        mediaDuration = (long) (Math.ceil((double) mediaDuration / 1000) * 1000);
        return mediaDuration;
    }

    /**
     * Follows the same never-null rule as getActor, keyed on the page id.
     */
    public BinderPage getPage() {
        String binderPageId = getStringProperty("page");
        if (!TextUtils.isEmpty(binderPageId)) {
            if (page == null || !binderPageId.equals(page.getId())) {
                page = new BinderPage();
                page.setId(binderPageId);
                page.setObjectId(objectId);
            }
        } else {
            page = new BinderPage();
        }
        return page;
    }

    public String getPin() {
        return getStringProperty("pin");
    }

    public String getRichText() {
        return getStringProperty("rich_text");
    }

    public String getText() {
        return getStringProperty("text");
    }

    public String getUrlPreview() {
        return getStringProperty("url_preview");
    }

    public long getUpdatedTime() {
        if (!offline) {
            updatedTime = getLongProperty("updated_time");
        }
        return updatedTime;
    }

    public boolean hasMedia() {
        if (!offline) {
            hasMedia = getBooleanProperty("has_media");
        }
        return hasMedia;
    }

    public boolean isDeleted() {
        return getBooleanProperty("is_deleted");
    }

    public boolean isModified() {
        return getBooleanProperty("is_modified");
    }

    /**
     * Does nothing while mediaPath is set, so a second call made before the first request finishes
     * sends no request and never invokes its callback. The generated UUID is written to the
     * media_path property, and the caller's callback is handed to InitialsCallback.
     */
    public void ensureMediaPath(final Callback callback) {
        if (TextUtils.isEmpty(mediaPath)) {
            mediaPath = UUID.randomUUID().toString();
            updateProperty("media_path", mediaPath, new InitialsCallback("media_path", callback) {
                @Override
                public void onResponse(Response r, String errMsg) {
                    super.onResponse(r, errMsg);

                    if (r.isFinished()) {
                        // Clearing the path once answered lets the next call generate a new one and
                        // ask again.
                        mediaPath = null;
                    }
                }
            });
        }
    }

    public BoardUser getCreator() {
        return getActor();
    }

    /** The link preview (JSON) of the comment's first link. */
    public String getLinkPreview() {
        return getUrlPreview();
    }

    public boolean isEdited() {
        return isModified();
    }

    /** The board the comment was posted in. */
    public Board getOwnerBinder() {
        // A new Board wrapping the board id is made on each call.
        return new Board(getObjectId());
    }

    /**
     * The files and pages attached to the comment: the items its references (deleted ones left
     * out) point at, as on a to-do.
     */
    public java.util.List<BaseObject> getAttachments() {
        // Each reference id is wrapped in a BinderReference bound to this board. Only references
        // not marked deleted contribute, and all of their targets are added in order.
        java.util.List<BaseObject> attachments = new java.util.ArrayList<>();
        for (String referenceId : super.getStringList("references")) {
            BinderReference reference = new BinderReference(objectId, referenceId);
            if (!reference.isDeleted()) {
                attachments.addAll(reference.getReferences());
            }
        }
        return attachments;
    }
}
