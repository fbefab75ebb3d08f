/*
 * Wraps either a file or a user with its board stats as one list row; an item with neither is the
 * adapter's header. Equality and hashing follow the file first, then the user, so items for the
 * same file or user collapse to one map key, while an empty item equals only itself. The name and
 * the two time values read from whichever side is set.
 */
package files.list;

import app.model2.BinderInfo;
import app.model2.BoardUser;
import app.model2.UserBinder;

import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;

public class ListItem {
    private UserBinder user;
    private BinderInfo file;
    private BoardUser stats;

    public ListItem() {
    }

    /**
     * Compares by file when this item has one, else by user, else by reference.
     */
    @Override
    public boolean equals( Object other) {
        if (other == null) return false;
        if (getClass() != other.getClass()) {
            return false;
        }
        if (file != null) {
            return file.equals(((ListItem) other).getFile());
        } else if (user != null) {
            return user.equals(((ListItem) other).getUser());
        }
        return this == other;
    }

    /**
     * Mirrors equals so that equal items hash alike in the adapter's state map.
     */
    @Override
    public int hashCode() {
        if (file != null) {
            return file.hashCode();
        } else if (user != null) {
            return user.hashCode();
        }
        return super.hashCode();
    }

    public ListItem(BinderInfo file) {
        this.file = file;
    }

    public String getName() {
        if (file != null) {
            return DisplayNameUtils.getContactName(file);
        } else if (user != null) {
            return BinderUtil.getMeetTitle(user);
        }
        // The header item's name is empty, so it never matches a non-empty query.
        return "";
    }

    public ListItem(UserBinder user, BoardUser stats) {
        this.user = user;
        this.stats = stats;
    }

    public BoardUser getStats() {
        return stats;
    }

    /**
     * A file's positive invite time wins, then the stats' invited time; for example an invite time
     * of 0 with stats present returns the stats value. A user item returns its stats' invited
     * time.
     */
    public long getSizeBytes() {
        if (file != null) {
            long size;
            if ((size = file.getInviteTime()) > 0) {
                return size;
            }
            if (stats != null) {
                return stats.getInvitedTime();
            }
        } else if (user != null) {
            return stats.getInvitedTime();
        }
        return 0;
    }

    /**
     * Same order as getSizeBytes, but a file item with no positive invite time and no stats falls
     * back to its creation time instead of 0.
     */
    public long getTotalBytes() {
        if (file != null) {
            long size;
            if ((size = file.getInviteTime()) > 0) {
                return size;
            }
            if (stats != null) {
                return stats.getInvitedTime();
            }
            return file.getCreatedTime();
        } else if (user != null) {
            return stats.getInvitedTime();
        }
        return 0;
    }

    public UserBinder getUser() {
        return user;
    }

    public BinderInfo getFile() {
        return file;
    }

    public void setStats(BoardUser stats) {
        this.stats = stats;
    }
}
