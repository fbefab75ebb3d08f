/*
 * Wraps a stored document record: plain getters read values by key, and linked objects (owning
 * user, resource file, attached chat resource) are built on demand from stored ids. Two ensure
 * methods create a random path once and write it back. getResource and getResourceFile each keep
 * one cached object and replace it only when the stored id changes, so repeated calls return the
 * same instance. getDisplayName and getFullName build on getResourceFile and the stored name.
 */
package app.model2;

import android.text.TextUtils;

import java.util.Objects;
import java.util.UUID;

import app.callbacks.InitialsCallback;
import files.FileUtils;
import app.protocol.Response;

public class Document3 extends BaseObject {

    private Document2 resourceFile;
    private User resource;
    private String contentPath;
    private String resourceWithAnnotationPath;

    /**
     * Get document URL.
     *
     * @return URL of the document
     */
    public String getResourceId() {
        // Returns the object's id; the url itself is read by getUrl.
        return getId();
    }

    public String getUrl() {
        return getString("url");
    }

    public String getContentPath() {
        return getString("content_path");
    }

    public void ensureContentPath(Callback callback) {
        // The field holds the path generated here, not the stored content_path read by
        // getContentPath; when it is already set, nothing is sent and callback is not invoked
        // here.
        if (TextUtils.isEmpty(contentPath)) {
            // Set before the write, so a second call made before the response arrives sees a path
            // and sends nothing.
            contentPath = UUID.randomUUID().toString();
            setString("content_path", contentPath, new InitialsCallback("content_path", callback) {
                @Override
                public void onResponse(Response response, String errorMsg) {
                    super.onResponse(response, errorMsg);
                    if (response.isError()) {
                        // Clearing on error lets the next call generate and send a fresh path.
                        contentPath = null;
                    }
                }
            });
        }
    }

    /**
     * Uses its own resourceWithAnnotationPath field, separate from ensureContentPath. Once set,
     * it does nothing until an error clears it.
     */
    public void ensureResourceWithAnnotationPath(Callback callback) {
        if (TextUtils.isEmpty(resourceWithAnnotationPath)) {
            resourceWithAnnotationPath = UUID.randomUUID().toString();
            setString("resource_with_annotation_path", resourceWithAnnotationPath, new InitialsCallback("resource_with_annotation_path", callback) {
                @Override
                public void onResponse(Response response, String errorMsg) {
                    super.onResponse(response, errorMsg);
                    if (response.isError()) {
                        resourceWithAnnotationPath = null;
                    }
                }
            });
        }
    }

    /**
     * Get size of document.
     *
     * @return content length
     */
    public long getContentLength() {
        return getLong("content_length");
    }

    /**
     * Get the mime type of document.
     *
     * @return String Mime type
     */
    public String getContentType() {
        return getString("content_type");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    /**
     * The user object the document belongs.
     *
     * @return User document from
     */
    public User getResource() {
        String resourceStr = getString("resource");
        if (!TextUtils.isEmpty(resourceStr)) {
            // Rebuilt only when the stored id differs from the cached user's, so callers keep the
            // same User while the id is unchanged.
            if (resource == null || !Objects.equals(resource.getId(), resourceStr)) {
                resource = new User(context, resourceStr);
            }
        } else {
            // An empty stored id drops the cached user and returns null.
            resource = null;
        }
        return resource;
    }

    public Document2 getResourceFile() {
        String resourceStr = getString("resource_file");
        if (!TextUtils.isEmpty(resourceStr)) {
            if (resourceFile == null || !Objects.equals(resourceFile.getId(), resourceStr)) {
                resourceFile = new Document2();
                resourceFile.setId(resourceStr);
                resourceFile.setContext(context);
            }
        } else {
            resourceFile = null;
        }
        return resourceFile;
    }

    public Document3 getAttachedMeetChatResource() {
        String resourceStr = getString("attached_meet_chat_resource");
        if (!TextUtils.isEmpty(resourceStr)) {
            // Unlike the cached links, a new Document3 is built on every call.
            Document3 document = new Document3();
            document.setId(String.valueOf(resourceStr));
            document.setContext(getContext());
            return document;
        }
        return null;
    }

    public int getStatus() {
        return getInt("status");
    }

    public String getDisplayName() {
        // The resource file's name wins whenever a resource_file id is stored; otherwise the
        // document's own name is used.
        return getResourceFile() != null ? getResourceFile().getName() : super.getString("name");
    }

    public String getFullName() {
        String name = getDisplayName();
        String extension = FileUtils.getExtension(name);
        // If getExtension finds none in the display name but finds "pdf" in the stored name,
        // display "Report" becomes "Report.pdf"; a display name that already has an extension is
        // returned as is.
        if (TextUtils.isEmpty(extension)) {
            extension = FileUtils.getExtension(getName());
            if (!TextUtils.isEmpty(extension)) {
                name = String.format("%s.%s", name, extension);
            }
        }
        return name;
    }

    /**
     * Get the name of document
     *
     * @return String of document name
     */
    public String getName() {
        return getString("name");
    }

    /** The user the resource comes from (see getResource). */
    public User getUploader() {
        return getResource();
    }

    /** The url a recording plays from. */
    public String getPlaybackUrl() {
        return getUrl();
    }
}
