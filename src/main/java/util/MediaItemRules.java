package util;

import app.model2.MediaItem;

/**
 * What may be done with a comment (media item) of the chat: one that still exists can be marked
 * done or deleted.
 */
public final class MediaItemRules {
    private MediaItemRules() {
    }

    public static boolean canMarkDone(MediaItem item) {
        return item != null && !item.isDeleted();
    }

    public static boolean canDelete(MediaItem item) {
        return item != null && !item.isDeleted();
    }
}
