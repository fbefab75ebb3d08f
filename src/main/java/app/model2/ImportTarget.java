package app.model2;

/**
 * Where imported desktop files go: a binder (the object id) and a folder of it (the item id; none:
 * the binder's root).
 */
public class ImportTarget extends BaseObject {

    public String getBinderId() {
        return getObjectId();
    }

    public String getFolderId() {
        return getId();
    }
}
