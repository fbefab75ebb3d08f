package app.model2;

/**
 * Files picked on the user's desktop (the desktop app signed in with the same account) to be
 * brought into a binder: the desktop's id and the ids of the picked files.
 */
public class ImportEntry extends BaseObject {

    public String getDesktopId() {
        return getString("desktop_id");
    }

    public java.util.List<String> getFileIds() {
        return getStringList("file_ids");
    }
}
