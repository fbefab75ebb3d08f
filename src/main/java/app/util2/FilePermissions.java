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

    /** A resource this app can show: a picture, video, sound, PDF or text (by its content type). */
    /** A picked file that can be read: it has a path on the device or a content Uri. */
    public static boolean isValid(app.files.FileInfo info) {
        return info != null && (!android.text.TextUtils.isEmpty(info.getPath()) || info.getUri() != null);
    }

    public static boolean isSupported(app.model2.Document3 resource) {
        String type = resource == null ? null : resource.getContentType();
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
        SessionCache.getInstance().start(true, false, viewUrl, file instanceof Binder2 ? 2 : 3);
    }
}
