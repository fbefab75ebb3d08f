/*
 * An entry is visible only if TagTable has a tag list for its position and that list lacks "001".
 */
package app.match;

import app.pattern.TagTable;

import java.util.List;

public final class TagFilters {

    public static boolean isEntryVisible(int position) {
        List<String> tags = (List) TagTable.getTagMap().get(position);
        return tags != null && !tags.contains("001");
    }

    public static boolean isNotDefaultTag(String tag) {
        return !tag.equals("001");
    }
}
