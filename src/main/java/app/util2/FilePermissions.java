package app.util2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model2.Binder2;
import app.model2.Document2;
import session.SessionCache;

/**
 * File helpers the file screens share: a file's shown name and type, and a name not yet taken
 * among a list of files or names ("report.pdf" -> "report (1).pdf").
 */
public class FilePermissions {

    /** A picked file that can be read: it has a path on the device or a content Uri. */
    public static boolean isValid(app.files.FileInfo info) {
        return info != null && (!android.text.TextUtils.isEmpty(info.getPath()) || info.getUri() != null);
    }

    /**
     * A feed's resource this app can show: none (the feed is about no file), or a picture, video, sound, PDF or text
     * (by its content type).
     */
    public static boolean isSupported(app.model2.Document3 resource) {
        if (resource == null) {
            return true;
        }
        String type = resource.getContentType();
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        return type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/")
                || type.startsWith("text/") || type.equals("application/pdf");
    }

    public static String getName(Document2 file) {
        return file == null ? "" : file.getName();
    }

    /** The name a file shows as the title of an action made from it. */
    public static String displayName(Document2 file) {
        return getName(file);
    }

    /** The icon of a file of that type (extension); the generic file icon for every type the art has none for. */
    public static int getFileIcon(String type) {
        return app.res.DrawableIds.defaultFileIcon;
    }

    /** The file's type as its upper-case extension ("PDF"), empty when the name has none. */
    public static String getFileType(Document2 file) {
        String name = getName(file);
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toUpperCase(Locale.ROOT);
    }

    /**
     * name itself when no entry of existing has it; otherwise the first "base (n).ext" that none
     * has. Entries are files (their names count) or names.
     */
    public static String makeUniqueName(String name, List<?> existing) {
        List<String> taken = new ArrayList<>();
        if (existing != null) {
            for (Object o : existing) {
                if (o instanceof Document2) {
                    taken.add(((Document2) o).getName());
                } else if (o != null) {
                    taken.add(o.toString());
                }
            }
        }
        if (name == null || !taken.contains(name)) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int n = 1;
        String candidate;
        do {
            candidate = base + " (" + n + ")" + ext;
            n++;
        } while (taken.contains(candidate));
        return candidate;
    }

    public static String makeUniqueFileName(String name, List<?> existing) {
        return makeUniqueName(name, existing);
    }

    public static String findUniqueName(String name, List<?> existing) {
        return makeUniqueName(name, existing);
    }

    public static String generateUniqueName(String name, List<?> existing) {
        return makeUniqueName(name, existing);
    }

    public static String getUniqueName(String name, List<?> existing) {
        return makeUniqueName(name, existing);
    }

    /** A sign file can be signed when each of its pages can (FileRules.isSignable). */
    public static boolean isSignable(app.model2.Binder2 file) {
        if (file == null) {
            return false;
        }
        for (app.model2.BinderPage page : file.getPages()) {
            if (!FileRules.isSignable(page)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Opens the file viewer on a file from its view url; the viewer's data comes from the provider.
     * A signature file opens in mode 2, any other file in mode 3.
     */
    public static void viewFile(Object dataProvider, Document2 file, String viewUrl) {
        SessionCache.getInstance().setDataProvider(dataProvider);
        SessionCache.getInstance().setTarget(file);
        SessionCache.getInstance().open(true, false, viewUrl, file instanceof Binder2 ? 2 : 3);
    }

    /**
     * A file may be deleted while it is there and not deleted, and (when earliest > 0) was made
     * at or after earliest, the start of the editing window (as FileChecks.isWithinWindow).
     */
    public static boolean canDeleteFile(Document2 file, long earliest) {
        return file != null && !file.isDeleted() && (earliest <= 0 || file.getCreatedTime() >= earliest);
    }

    /**
     * The pages of a file may be taken out of it: the file is there and not deleted, the feed is in
     * its editing window, and no running flow of the board holds it (or locked is not asked).
     */
    public static boolean canOpenFile(Document2 file, boolean withinWindow, app.model2.Workflow workflow, boolean locked) {
        return file != null && !file.isDeleted() && withinWindow && (!locked || workflow == null);
    }

    /** A sign file can be viewed (and so removed) while it is there and not deleted. */
    public static boolean canViewFile(Binder2 file) {
        return file != null && !file.isDeleted();
    }

    /**
     * Opens the file viewer on a chat's file (the target the viewer looks for is fileId); the chat's
     * page callbacks hear of changes to it. A signature file opens in mode 2, any other in mode 3.
     */
    public static void openFile(file.browser.AttachmentCallbacks callbacks, Document2 file, String fileId) {
        SessionCache.getInstance().setCallbacks(callbacks);
        SessionCache.getInstance().setTarget(file);
        SessionCache.getInstance().open(true, false, fileId, file instanceof Binder2 ? 2 : 3);
    }

    /** The name a file at path takes in a folder holding files: its own name, made unique among them. */
    public static String toSubFiles(String path, List<Document2> files) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return makeUniqueName(name, files);
    }

    /**
     * The file is past its editing window: it was made before earliest, the window's start (when
     * earliest > 0; as canDeleteFile).
     */
    public static boolean isOverdue(Document2 file, long earliest) {
        return file != null && earliest > 0 && file.getCreatedTime() < earliest;
    }

    /** A file may be converted (to PDF) on the terms its pages may be taken out (canOpenFile). */
    public static boolean canConvert(Document2 file, boolean overdue, app.model2.Workflow workflow, boolean locked) {
        return canOpenFile(file, !overdue, workflow, locked);
    }

    /** The file may be downloaded: it is there and the signed-in user's access to its binder is not restricted. */
    public static boolean isDownloadable(mvp.ObjectPresenter<?, ?> presenter, Document2 file) {
        if (file == null || file.isDeleted()) {
            return false;
        }
        return new FileActionRules(new app.model2.Board(file.getObjectId()),
                app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser()).canDownload();
    }
}
