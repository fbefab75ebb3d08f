package item;

/** An item shown over a page (an overlay of the page viewer): its id and page type. */
public class BinderItem {
    private final String id;
    private final int type;

    public BinderItem(String id, int type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    /** The page type of the item (FileUtil.isImageType tells the images). */
    public int getType() {
        return type;
    }
}
