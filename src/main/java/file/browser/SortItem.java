package file.browser;

/**
 * One entry of a sortable file list (FileSorter): the item it stands for (a file, folder or page)
 * with the values it is ordered by. Folders sort first, top ones before and bottom ones after the
 * other folders, then placeholders and files; invalid items after valid ones.
 */
public class SortItem {
    private final Object item;
    private final String name;
    private final long time;
    private final String type;
    private final boolean folder;
    private boolean top;
    private boolean bottom;
    private boolean placeholder;
    private boolean valid = true;

    public SortItem(Object item, String name, long time, String type, boolean folder) {
        this.item = item;
        this.name = name;
        this.time = time;
        this.type = type;
        this.folder = folder;
    }

    public Object getItem() {
        return item;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isBottom() {
        return bottom;
    }

    public void setBottom(boolean bottom) {
        this.bottom = bottom;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
