package app.util2;

import java.io.File;

import core.AppContext;

/**
 * Where pictures and videos captured for an upload are written before they are sent.
 */
public class FeedAdapter {

    /** A file (not created yet) for a photo named {@code name}. */
    public static File createPictureFile(String name) {
        return new File(AppContext.getPictureDir(), name + ".jpg");
    }

    /** A file (not created yet) for a video named {@code name}. */
    public static File createVideoFile(String name) {
        return new File(AppContext.getPictureDir(), name + ".mp4");
    }
}
