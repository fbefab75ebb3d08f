package app.util2;

import java.util.Collection;

/** Checks before an upload: nothing selected, or only empty files. */
public final class FileCounts {
    private FileCounts() {
    }

    public static boolean isEmptySelection(Collection<?> selection) {
        return selection == null || selection.isEmpty();
    }

    /** true when there are no sizes or every size is 0 (or less). */
    public static boolean isEmptySize(long[] sizes) {
        if (sizes == null) return true;
        for (long size : sizes) {
            if (size > 0) return false;
        }
        return true;
    }
}
