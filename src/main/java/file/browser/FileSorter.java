/*
 * Orders browser list items by name, type or date, in ascending or descending direction, with
 * folders, placeholders and pinned items ranked apart from other items. setSort sets the field and
 * direction that the shared comparator reads, and sort applies that comparator to the list in
 * place. Each compareBy method first settles folder pairs through compareSpecial, then applies the
 * folder and placeholder ranks, then the chosen key. Ties fall back to compareByDate.
 */
package file.browser;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model2.Board;

public class FileSorter {
    /**
     * Null until setSort is called. Any value other than NAME or TYPE, null included, makes the
     * comparator order by date.
     */
    private SortOptions.SortType sortField;

    /**
     * Only ASC is tested. Any other value, null included, reverses key comparisons so larger keys
     * come first.
     */
    private SortOptions.SortOrdering sortOrder;

    /**
     * The board argument is ignored, and no state is taken from it.
     */
    @SuppressWarnings("unused")
    public FileSorter(@SuppressWarnings("unused") Board board) {

    }

    /**
     * Called only for pairs of folders. Top-pinned items go first and bottom-pinned items last,
     * before validity or the key is checked. For example, a top item on the left always returns
     * -1.
     */
    private int compareSpecial(SortItem item1, SortItem item2, SortOptions.SortType fileSortField) {
        if (item1.isTop()) {
            return -1;
        } else {
            if (item2.isTop()) {
                return 1;
            }
        }

        if (item1.isBottom()) {
            return 1;
        } else {
            if (item2.isBottom()) {
                return -1;
            }
        }

        return compareByFlag(item1, item2, fileSortField);
    }

    /**
     * NAME compares case-insensitively, flipped for descending, and breaks ties by date; an empty
     * name on either side gives 0. DATE puts the earlier time first when ascending. Any other
     * field, such as TYPE, gives 0, so the caller's fallback decides.
     */
    private int compareByKey(SortItem item1, SortItem item2, SortOptions.SortType fileSortField) {
        switch (fileSortField) {
            case NAME:
                String name1 = item1.getName();
                String name2 = item2.getName();
                if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
                    int res = name1.compareToIgnoreCase(name2);
                    if (res != 0) {
                        return sortOrder == SortOptions.SortOrdering.ASC ? res : -res;
                    } else {
                        return compareByDate(item1, item2);
                    }
                }
                return 0;
            case DATE:
                long time1 = item1.getTime();
                long time2 = item2.getTime();
                if (time1 < time2) {
                    return sortOrder == SortOptions.SortOrdering.ASC ? -1 : 1;
                } else {
                    if (time1 > time2) {
                        return sortOrder == SortOptions.SortOrdering.ASC ? 1 : -1;
                    }
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Valid items rank before invalid ones. Only two valid items reach the key comparison, and two
     * invalid items count as equal here.
     */
    private int compareByFlag(SortItem item1, SortItem item2, SortOptions.SortType fileSortField) {
        if (item1.isValid()) {
            if (item2.isValid()) {
                return compareByKey(item1, item2, fileSortField);
            } else {
                return -1;
            }
        } else {
            if (item2.isValid()) {
                return 1;
            }
        }
        return 0;
    }

    public void setSort(SortOptions.SortType sortField, SortOptions.SortOrdering sortOrder) {
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    private Comparator<SortItem> comparator = new Comparator<SortItem>() {
        @Override
        public int compare(SortItem item1, SortItem item2) {
            if (sortField == SortOptions.SortType.NAME) {
                return compareByName(item1, item2);
            } else if (sortField == SortOptions.SortType.TYPE) {
                return compareByType(item1, item2);
            } else {
                return compareByDate(item1, item2);
            }
        }
    };

    public void sort(List<SortItem> items) {
        // Sorts the caller's list in place. Collections.sort is stable, so items the comparator
        // calls equal keep their relative order.
        Collections.sort(items, comparator);
    }

    public int compareByDate(SortItem item1, SortItem item2) {
        if (item1.isFolder() && item2.isFolder()) {
            int res = compareSpecial(item1, item2, SortOptions.SortType.DATE);
            if (res != 0) {
                return res;
            }
        }

        // A folder on the left ranks after any valid right-hand item. Against an invalid item, two
        // folders compare by the date key, and a non-folder makes the folder rank first.
        if (item1.isFolder()) {
            if (item2.isValid()) {
                return 1;
            } else {
                if (item2.isFolder()) {
                    return compareByKey(item1, item2, SortOptions.SortType.DATE);
                } else {
                    return -1;
                }
            }
        }

        // Placeholders rank after folders and before every other item.
        if (item1.isPlaceholder()) {
            if (item2.isFolder()) {
                return 1;
            } else {
                return -1;
            }
        }

        // item1 is neither a folder nor a placeholder here, so it ranks after either of those.
        if (item2.isFolder() || item2.isPlaceholder()) {
            return 1;
        }

        // Example for the return below: ascending with times 5 and 9 gives (true != true) = false,
        // so -1 and the earlier item comes first. Descending gives 1.
        long timestamp1 = item1.getTime();
        long timestamp2 = item2.getTime();
        if (timestamp1 == timestamp2) {
            return 0;
        }
        // ascending order puts the earlier time first
        return (timestamp1 < timestamp2) != (sortOrder == SortOptions.SortOrdering.ASC) ? 1 : -1;
    }

    public int compareByName(SortItem item1, SortItem item2) {
        if (item1.isFolder() && item2.isFolder()) {
            int res = compareSpecial(item1, item2, SortOptions.SortType.NAME);
            if (res != 0) {
                return res;
            }
        }

        // Same as in compareByDate, except that an invalid right-hand folder is compared by the
        // name key, and the result is -1 when names give no order.
        if (item1.isFolder()) {
            if (item2.isValid()) {
                return 1;
            } else {
                if (item2.isFolder()) {
                    int res = compareByKey(item1, item2, SortOptions.SortType.NAME);
                    if (res != 0) {
                        return res;
                    }
                }
                return -1;
            }
        }

        if (item1.isPlaceholder()) {
            if (item2.isFolder()) {
                return 1;
            } else {
                return -1;
            }
        }

        if (item2.isFolder() || item2.isPlaceholder()) {
            return 1;
        }
        // Names are compared only when both are non-empty. Equal or missing names fall through to
        // the date order in the same direction.
        String name1 = item1.getName();
        String name2 = item2.getName();
        if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
            int res = name1.compareToIgnoreCase(name2);
            if (res != 0) {
                return sortOrder == SortOptions.SortOrdering.ASC ? res : -res;
            }
        }

        return compareByDate(item1, item2);
    }

    public int compareByType(SortItem item1, SortItem item2) {
        // compareByKey has no TYPE case, so this returns non-zero only for top- or bottom-pinned
        // folders or a valid/invalid mismatch.
        if (item1.isFolder() && item2.isFolder()) {
            int res = compareSpecial(item1, item2, SortOptions.SortType.TYPE);
            if (res != 0) {
                return res;
            }
        }

        // Unlike the name and date orders, folders always come before non-folders here, and two
        // folders are ordered by date.
        if (item1.isFolder()) {
            if (item2.isFolder()) {
                return compareByDate(item1, item2);
            } else {
                return -1;
            }
        }

        if (item1.isPlaceholder()) {
            if (item2.isFolder()) {
                return 1;
            } else {
                return -1;
            }
        }

        if (item2.isFolder() || item2.isPlaceholder()) {
            return 1;
        }

        String type1 = item1.getType();
        String type2 = item2.getType();
        // Types are compared only when both are non-empty. If either is empty, or on a tie, the
        // date order decides.
        if (!TextUtils.isEmpty(type1) && !TextUtils.isEmpty(type2)) {
            int res = type1.compareToIgnoreCase(type2);
            if (res != 0) {
                return sortOrder == SortOptions.SortOrdering.ASC ? res : -res;
            }
        }

        return compareByDate(item1, item2);
    }
}
