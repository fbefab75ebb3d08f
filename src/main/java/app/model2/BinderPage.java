package app.model2;

import app.protocol.Response;

import android.text.TextUtils;
import android.util.Size;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.InitialsCallback;

/**
 * A page within a binder. The path fields hold values reserved while a path request is pending.
 * pageType caches its first read.
 */
public class BinderPage extends BaseObject {
    private Integer pageType = null;
    private String originalImagePath;
    private String thumbnailPath;
    private String vectorPath;
    private String backgroundPath;
    private BoardUser creator;

    private String card;

    public BoardUser getCreator() {
        String userId = super.getStringProperty(Keys.CREATOR);
        if (!TextUtils.isEmpty(userId)) {
            // The cached creator is reused while the id is unchanged and replaced when it changes.
            // It is cleared when the property is empty.
            if (creator == null || !Objects.equals(creator.getId(), userId)) {
                creator = new BoardUser(session, userId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    /**
     * Returns null, not an empty list, when the property is empty or the JSON cannot be parsed.
     * One entry without "value" discards the whole list, while a missing "id" becomes "".
     */
    public List<PageDdr> getDdrs() {
        String ddrStr = super.getStringProperty(Keys.DDRS);
        if (TextUtils.isEmpty(ddrStr)) {
            return null;
        }
        try {
            List<PageDdr> pageDdrs = new ArrayList<>();
            JSONArray array = new JSONArray(ddrStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                PageDdr ddr = new PageDdr(obj.optString("id"), obj.getString("value"));
                pageDdrs.add(ddr);
            }
            return pageDdrs;
        } catch (JSONException e) {
            Log.w("BinderPage", "", e);
        }
        return null;
    }

    public String getDescription() {
        return super.getStringProperty(Keys.DESCRIPTION);
    }

    public int getEditorType() {
        return super.getIntProperty(Keys.EDITOR_TYPE);
    }

    public int getElementsCount() {
        return (int) super.getLongProperty(Keys.ELEMENTS_COUNT);
    }

    public Document2 getFile() {
        String fileId = super.getStringProperty(Keys.FILE);
        if (!TextUtils.isEmpty(fileId)) {
            Document2 file = new Document2();
            file.setId(fileId);
            file.setSession(session);
            return file;
        }
        return null;
    }

    /**
     * Get page card info
     */
    public String getCard() {
        // A non-empty local card takes precedence over the stored property.
        if (TextUtils.isEmpty(card)) {
            return super.getStringProperty(Keys.CARD);
        } else {
            return card;
        }
    }

    public long getHeight() {
        return super.getLongProperty(Keys.HEIGHT);
    }

    /**
     * Return current page name.
     *
     * @return current page name.
     */
    public String getName() {
        return super.getStringProperty(Keys.NAME);
    }

    public String getOriginalResourceName() {
        return super.getStringProperty(Keys.ORIGINAL_RESOURCE_NAME);
    }

    /** The page stands for an uploaded file as a whole (it has the file's original resource). */
    public boolean isOriginalFile() {
        return getOriginalResource() != null;
    }

    public Document3 getOriginalResource() {
        String originalId = super.getStringProperty(Keys.ORIGINAL_RESOURCE);
        if (!TextUtils.isEmpty(originalId)) {
            Document3 re = new Document3();

            re.setId(originalId);
            re.setSession(session);
            return re;
        }
        return null;
    }

    public Map<String, String> getPageTags() {
        Map<String, String> map = new HashMap<>();
        String tagsStr = super.getStringProperty(Keys.PAGE_TAGS);
        // Never returns null; with no tags the map is empty. On malformed JSON, entries read
        // before the error are kept.
        if (!TextUtils.isEmpty(tagsStr)) {
            try {
                JSONObject tagsObj = new JSONObject(tagsStr);
                Iterator<String> iterator = tagsObj.keys();
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = tagsObj.getString(key);
                        map.put(key, value);
                    }
                }
            } catch (JSONException e) {
                Log.w("BinderPage", "", e);
            }
        }
        return map;
    }

    public String getPageTypeString() {
        return super.getStringProperty(Keys.PAGE_TYPE_STRING);
    }

    public int getPositionCommentsCount() {
        return (int) super.getLongProperty(Keys.POSITION_COMMENTS_COUNT);
    }

    public long getRotate() {
        return super.getLongProperty(Keys.ROTATE);
    }

    public long getSequence() {
        return super.getLongProperty(Keys.SEQUENCE);
    }

    /**
     * Return the binder of current page.
     *
     * @return the binder of current page.
     */
    public Binder2 getBinder() {
        // Reads the same file property as getFile, but wraps it as a Binder2.
        String binderId = super.getStringProperty(Keys.FILE);
        if (!TextUtils.isEmpty(binderId)) {
            Binder2 binder = new Binder2();
            binder.setId(binderId);
            binder.setSession(session);
            return binder;
        }
        return null;
    }

    /**
     * Return the page size.
     *
     * @return the page size.
     */
    public Size getSize() {
        // Quarter turns swap the sides. Width 800 and height 600 with rotate 90 (or -90) give
        // Size(600, 800); rotate 0 or 180 keeps 800x600. Both values are cast to int.
        if (getRotate() % 180 == 0) {
            return new Size((int) getWidth(), (int) getHeight());
        }
        return new Size((int) getHeight(), (int) getWidth());
    }

    /** The local path of the page's image (its thumbnail); "" until it is downloaded. */
    public String getPath() {
        return getThumbnailPath();
    }

    public String getThumbnailPath() {
        return super.getStringProperty(Keys.THUMBNAIL_PATH);
    }

    public long getThumbnail() {
        return super.getLongProperty(Keys.THUMBNAIL);
    }

    public int getPageType() {
        // Read once and kept, so later changes to the property are not seen by this object.
        if (pageType == null) {
            pageType = super.getIntProperty(Keys.PAGE_TYPE);
        }
        return pageType;
    }

    public long getUpdatedTime() {
        return super.getLongProperty(Keys.UPDATED_TIME);
    }

    /**
     * Return the page url.
     *
     * @return the page url.
     */
    public String getUrl() {
        return super.getStringProperty(Keys.URL);
    }

    /**
     * Return the vector resource name of current page.
     *
     * @return the vector resource name of current page.
     */
    public String getVectorResourceName() {
        return super.getStringProperty(Keys.VECTOR_RESOURCE_NAME);
    }

    /**
     * Returns the vector path of current page.
     *
     * @return the vector path of current page.
     */
    public String getVectorPath() {
        return super.getStringProperty(Keys.VECTOR_PATH);
    }

    public long getVector() {
        return super.getLongProperty(Keys.VECTOR);
    }

    /**
     * Returns the vector URL of current page.
     *
     * @return the vector URL of current page.
     */
    public String getVectorUrl() {
        return super.getStringProperty(Keys.VECTOR_URL);
    }

    public long getWidth() {
        return super.getLongProperty(Keys.WIDTH);
    }

    /* Common functions */
    public boolean hasElements() {
        return getElementsCount() > 0;
    }

    /**
     * Check current page if has card info
     *
     * @return true if current page if has card info
     */
    public boolean hasCard() {
        return !TextUtils.isEmpty(getCard());
    }

    /**
     * Check if it has original image or not
     */
    public boolean hasOriginalImage() {
        return super.getBooleanProperty(Keys.HAS_ORIGINAL_IMAGE);
    }

    /**
     * Check if it has thumbnail or not
     */
    public boolean hasThumbnail() {
        return super.getBooleanProperty(Keys.HAS_THUMBNAIL);
    }

    public boolean isDeleted() {
        return super.getBooleanProperty(Keys.IS_DELETED);
    }

    public long getCreatedTime() {
        return super.getLongProperty(Keys.CREATED_TIME);
    }

    /**
     * Checks if is current page is gif or not.
     *
     * @return Yes · gif, otherwise, false.
     */
    public boolean isGif() {
        Document3 doc3 = getOriginalResource();
        return doc3 != null && "image/gif".equals(doc3.getContentType());
    }

    public boolean isAutoSaveNote() {
        Map<String, String> pageTags = getPageTags();
        // Auto-save defaults to on. Only the exact value "0" turns it off.
        if (pageTags.containsKey("auto_save_note")) {
            String pageTagAutoSave = pageTags.get("auto_save_note");
            return !"0".equals(pageTagAutoSave);
        } else {
            return true;
        }
    }

    /**
     * Checks if the page can be annotatable or note.
     *
     * @return true if the page can be annotatable or note.
     */
    public boolean isAnnotatable() {
        // Types 30, 40 and 70 count as annotatable; isFormPage checks type 80.
        int type = getPageType();
        return type == 30 || type == 40 || type == 70;
    }

    public boolean isFormPage() {
        return 80 == getPageType();
    }

    /**
     * Does nothing, and never calls the callback, while a path is reserved or already set.
     * Reserving before the request stops repeated calls from sending a second one, and clearing on
     * failure lets a later call retry.
     */
    public void ensureBackgroundPath(final Callback callback) {
        if (TextUtils.isEmpty(backgroundPath)) {
            // Reserve a random background path while the request is pending
            backgroundPath = UUID.randomUUID().toString();
            super.requestPath(Keys.BACKGROUND_PATH, backgroundPath, new InitialsCallback("background_path", callback) {
                @Override
                public void onResponse(Response response, String rid) {
                    super.onResponse(response, rid);
                    if (response.isFailed()) {
                        // Reset so the path can be requested again
                        backgroundPath = null;
                    }
                }
            });
        }
    }

    /**
     * Checks if the page is the server page.
     *
     * @return Yes · server page, otherwise, false.
     */
    public boolean isServerPage() {
        return super.getBooleanProperty(Keys.IS_SERVER_PAGE);
    }

    /**
     * Same reservation and retry rule as ensureBackgroundPath.
     */
    public void ensureOriginalImagePath(final Callback callback) {
        if (TextUtils.isEmpty(originalImagePath)) {
            // Reserve a random original image path while the request is pending
            originalImagePath = UUID.randomUUID().toString();
            super.requestPath(Keys.ORIGINAL_IMAGE_PATH, originalImagePath, new InitialsCallback("original_image_path", callback) {
                @Override
                public void onResponse(Response response, String rid) {
                    super.onResponse(response, rid);
                    if (response.isFailed()) {
                        // Reset so the path can be requested again
                        originalImagePath = null;
                    }
                }
            });
        }
    }

    public boolean isTiff() {
        Document3 doc3 = getOriginalResource();
        // Accepts both the tif and tiff spellings of the content type.
        return doc3 != null && ("image/tif".equals(doc3.getContentType()) || "image/tiff".equals(doc3.getContentType()));
    }

    public void ensureThumbnailPath(final Callback callback) {
        if (TextUtils.isEmpty(thumbnailPath)) {
            // Reserve a random thumbnail path while the request is pending
            thumbnailPath = UUID.randomUUID().toString();
            // Same reservation and retry rule as ensureBackgroundPath.
            super.requestPath(Keys.THUMBNAIL_PATH, thumbnailPath, new InitialsCallback("thumbnail_path", callback) {
                @Override
                public void onResponse(Response response, String rid) {
                    super.onResponse(response, rid);
                    if (response.isFailed()) {
                        // Reset so the path can be requested again
                        thumbnailPath = null;
                    }
                }
            });
        }
    }

    public void ensureVectorPath(final Callback callback) {
        if (TextUtils.isEmpty(vectorPath)) {
            // Reserve a random vector path while the request is pending
            vectorPath = UUID.randomUUID().toString();
            // Same reservation and retry rule as ensureBackgroundPath.
            super.requestPath(Keys.VECTOR_PATH, vectorPath, new InitialsCallback("vector_path", callback) {
                @Override
                public void onResponse(Response response, String rid) {
                    super.onResponse(response, rid);
                    if (response.isFailed()) {
                        // Reset so the path can be requested again
                        vectorPath = null;
                    }
                }
            });
        }
    }

    /************************************************************************
     * override and internal functions
     ************************************************************************/
    @Override
    public String toString() {
        // Calling getPageType here also fills the pageType cache.
        return super.toString() + " pageType=" + getPageType() + " size=(" + getWidth() + ":" + getHeight() + ")";
    }

    public boolean isOriginalImageExist() {
        return super.getBooleanProperty(Keys.ORIGINAL_IMAGE_EXIST);
    }

    public String getBackgroundPath() {
        return super.getStringProperty(Keys.BACKGROUND_PATH);
    }

    public long getBackground() {
        return super.getLongProperty(Keys.BACKGROUND);
    }

    public String getBinderId() {
        return super.getStringProperty(Keys.BINDER_ID);
    }

    public int getCommentsCount() {
        return (int) super.getLongProperty(Keys.COMMENTS_COUNT);
    }

    public String getVectorMimeType() {
        // Returns "" rather than null when there is no original resource.
        Document3 doc = getOriginalResource();
        if (doc != null) {
            return doc.getContentType();
        }
        return "";
    }

    interface Keys {
        String EDITOR_TYPE = "editor_type";
        String COMMENTS_COUNT = "comments_count";
        String POSITION_COMMENTS_COUNT = "position_comments_count";
        String ELEMENTS_COUNT = "elements_count";
        String THUMBNAIL = "thumbnail";
        String BINDER_ID = "binder_id";
        String IS_DELETED = "is_deleted";
        String CREATED_TIME = "created_time";
        String UPDATED_TIME = "updated_time";
        String THUMBNAIL_PATH = "thumbnail_path";
        String ORIGINAL_IMAGE_PATH = "original_image_path";
        String VECTOR_PATH = "vector_path";
        String PAGE_TYPE_STRING = "page_type_string";
        String PAGE_TYPE = "page_type";
        String SEQUENCE = "sequence";
        String WIDTH = "width";
        String HEIGHT = "height";
        String HAS_ORIGINAL_IMAGE = "has_original_image";
        String HAS_THUMBNAIL = "has_thumbnail";
        String VECTOR = "vector";
        String VECTOR_RESOURCE_NAME = "vector_resource_name";
        String VECTOR_URL = "vector_url";
        String FILE = "file";
        String URL = "url";
        String BACKGROUND_PATH = "background_path";
        String BACKGROUND = "background";
        String CREATOR = "creator";
        String CARD = "card";
        String NAME = "name";
        String DDRS = "ddrs";
        String ROTATE = "rotate";
        String PAGE_TAGS = "page_tags";
        String DESCRIPTION = "description";
        String ORIGINAL_RESOURCE = "original_resource";
        String ORIGINAL_RESOURCE_NAME = "original_resource_name";
        String IS_SERVER_PAGE = "is_server_page";

        String ORIGINAL_IMAGE_EXIST = "original_image_exist";
    }

    /** The signature file the page belongs to; null for a page of a plain file (one with no signees). */
    public Binder2 getSignFile() {
        Binder2 file = getBinder();
        return file != null && !file.getSignees().isEmpty() ? file : null;
    }

    public Binder2 getOwnerFile() {
        return getBinder();
    }

    /** The address of the web page this page was made from; null for other pages. */
    public String getSourceUrl() {
        return super.getStringProperty("source_url");
    }
}
