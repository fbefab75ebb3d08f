package util;

import app.model2.BinderReference;
import app.model2.Feed;

/**
 * What the chat may do with the file of a feed: whether the feed falls in a time window, carries
 * a file, may be taken away by the current user, and the reference of its file.
 */
public final class FileChecks {
    private FileChecks() {
    }

    /** A window starting at earliest (0 or less: no window). */
    public static boolean isWithinWindow(Feed feed, long earliest) {
        return feed != null && (earliest <= 0 || feed.getCreatedTime() >= earliest);
    }

    /** The feed carries a file (a resource or a file of the binder). */
    public static boolean isAttached(Feed feed) {
        return feed != null && (feed.getResource() != null || feed.getFile() != null);
    }

    /** Only the one who posted a feed takes it (or its file) away. */
    public static boolean isRemovable(Feed feed) {
        return feed != null && feed.isFromMe();
    }

    /** The reference to the object the feed is about: a signature, a to-do or a transaction. */
    public static BinderReference getReference(Feed feed) {
        if (feed == null) {
            return null;
        }
        BinderReference ref = feed.getSignatureReference();
        if (ref == null) {
            ref = feed.getTodoReference();
        }
        if (ref == null) {
            ref = feed.getTransactionReference();
        }
        return ref;
    }
}
