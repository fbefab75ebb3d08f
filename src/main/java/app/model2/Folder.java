/*
 * Models a folder in a board. Name, dates and counts come from server properties, and the parent
 * is built from the parent id. getFiles and getFolders fetch child ids with RETRIEVE_LIST
 * requests. Each child list is one list instance per folder that the request callback clears and
 * refills, so a caller holding the returned list sees it change when the callback runs.
 */
package app.model2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.protocol.Request;
import app.protocol.Response;
import app.client.SdkClient;

public class Folder extends BaseObject {
    private List<Folder> folders;
    private List<Document2> files;

    public Folder() {
        super();
    }

    public String getName() {
        return getStringProperty("name");
    }

    public long getCreatedTime() {
        return getLongProperty("created_time");
    }

    /**
     * Builds a new Folder on every call, so two calls never return the same instance. Returns null
     * when the parent id is empty, which is what ends the walk in getFolderPath.
     */
    public Folder getParent() {
        Folder folder = null;
        String parentId = getStringProperty("parent");
        if (!TextUtils.isEmpty(parentId)) {
            folder = new Folder();
            folder.setId(parentId);
            folder.setObjectId(objectId);
        }
        return folder;
    }

    public long getSequence() {
        return getLongProperty("sequence");
    }

    /**
     * The list's contents are replaced only by a SUCCESS response with a non-null data array. A
     * failed response or missing data leaves the previous files in place. Each entry is a
     * Document2 holding only its id and this folder's board id.
     */
    public List<Document2> getFiles() {
        if (files == null) {
            files = new ArrayList<>();
        }

        String requestId = UUID.randomUUID().toString();
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(objectId);
        req.setItemId(getId());
        req.addParam("property", "files");

        client.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response r, String errMsg) {
                if (r.getStatus() == Response.ResponseStatus.SUCCESS) {
                    String[] documents = r.getStringArray("data");
                    if (documents != null) {
                        files.clear();
                        for (String document : documents) {
                            Document2 obj = new Document2();
                            obj.setId(document);
                            obj.setObjectId(objectId);
                            files.add(obj);
                        }
                    }
                }
            }
        });
        return files;
    }

    public int getFilesCount() {
        return getIntProperty("files_count");
    }

    /**
     * Works like getFiles, for the "folders" property, with the same rule that a failed response
     * keeps the earlier contents.
     */
    public List<Folder> getFolders() {
        if (folders == null) {
            folders = new ArrayList<>();
        }

        String requestId = UUID.randomUUID().toString();
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(objectId);
        req.setItemId(getId());
        req.addParam("property", "folders");

        client.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response r, String errMsg) {
                if (r.getStatus() == Response.ResponseStatus.SUCCESS) {
                    String[] folderIds = r.getStringArray("data");
                    if (folderIds != null) {
                        folders.clear();
                        for (String id : folderIds) {
                            Folder folder = new Folder();
                            folder.setId(id);
                            folder.setObjectId(objectId);
                            folders.add(folder);
                        }
                    }
                }
            }
        });
        return folders;
    }

    public int getFolderType() {
        return getIntProperty("folder_type");
    }

    public long getUpdatedTime() {
        return getLongProperty("updated_time");
    }

    /**
     * Emptiness comes from files_count alone; subfolders are not counted.
     */
    public boolean isEmpty() {
        return getFilesCount() <= 0;
    }

    public int getType() {
        return getFolderType();
    }

    public boolean isDeleted() {
        return getBooleanProperty("is_deleted");
    }

    /** The names of the folders from the top down to this one, joined by "/". */
    public String getFolderPath() {
        // Walks parents upward, prepending each name followed by a slash, so folder C under B
        // under A gives "A/B/C". A missing name adds an empty segment: if B has no name, the
        // result is "A//C".
        StringBuilder path = new StringBuilder(getName() == null ? "" : getName());
        Folder parent = getParent();
        while (parent != null) {
            String name = parent.getName();
            path.insert(0, (name == null ? "" : name) + "/");
            parent = parent.getParent();
        }
        return path.toString();
    }
}
