/*
 * Maps a file name to one of five int kinds by its extension, matched case-insensitively against
 * four fixed lists. kindOf does the lookup, isDocument applies it to a name, and isImage tests a
 * kind already found.
 */
package app.util2;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The kind of a file told from its name's extension.
 */
public class FileKinds {
    public static final int OTHER = 0;
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int AUDIO = 3;
    public static final int DOCUMENT = 4;

    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "tif", "tiff");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "mov", "m4v", "3gp", "webm", "avi", "mkv");
    private static final List<String> AUDIOS = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "amr");
    private static final List<String> DOCUMENTS = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "csv", "pages", "numbers", "key", "odt", "ods", "odp");

    private static String extension(String name) {
        // A null name or one without a dot gives an empty extension. Only the text after the last
        // dot counts, so "a.tar.GZ" gives "gz".
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static int kindOf(String name) {
        String ext = extension(name);
        if (IMAGES.contains(ext)) {
            return IMAGE;
        }
        if (VIDEOS.contains(ext)) {
            return VIDEO;
        }
        if (AUDIOS.contains(ext)) {
            return AUDIO;
        }
        // An empty extension, or one in no list such as "zip", falls through to OTHER.
        return DOCUMENTS.contains(ext) ? DOCUMENT : OTHER;
    }

    public static boolean isImage(int kind) {
        return kind == IMAGE;
    }

    public static boolean isDocument(String name) {
        return kindOf(name) == DOCUMENT;
    }
}
