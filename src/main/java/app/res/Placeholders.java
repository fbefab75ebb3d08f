/*
 * Maps the names callers use to resource ids: most are R.dimen sizes, and two, defaultThumbnail
 * and ic_delete, are R.drawable images. A dimension id becomes pixels through
 * Resources.getDimensionPixelSize or getDimension where it is used, so the same id gives different
 * pixel counts on screens of different density.
 */
package app.res;

/**
 * Dimension and Drawable resource ids under the names callers use; each reads the generated R.
 */
public final class Placeholders {
    public static final int D = R.dimen.D;
    public static final int border_size = R.dimen.border_size;
    public static final int cardHeight = R.dimen.cardHeight;
    public static final int cardVerticalMargin = R.dimen.cardVerticalMargin;
    public static final int coverStrokeWidth = R.dimen.coverStrokeWidth;
    public static final int defaultPlaceholder = R.dimen.defaultPlaceholder;
    /**
     * defaultThumbnail is a drawable id. Passing it to a getDimension method instead of a drawable
     * loader throws Resources.NotFoundException, because the resource type does not match.
     */
    public static final int defaultThumbnail = R.drawable.default_thumbnail;
    public static final int edgeMargin = R.dimen.edgeMargin;
    public static final int event_content_text_size = R.dimen.event_content_text_size;
    public static final int feed_edge_margin = R.dimen.feed_edge_margin;
    public static final int feed_item_height = R.dimen.feed_item_height;
    public static final int feed_item_spacing = R.dimen.feed_item_spacing;
    public static final int feed_more_item_width = R.dimen.feed_more_item_width;
    public static final int fileBubbleMinSize = R.dimen.fileBubbleMinSize;
    public static final int file_thumbnail_size = R.dimen.file_thumbnail_size;
    public static final int filter_icon_size = R.dimen.filter_icon_size;
    public static final int hintView = R.dimen.hintView;
    /**
     * ic_delete is the second drawable id in this class and needs a drawable loader in the same
     * way.
     */
    public static final int ic_delete = R.drawable.ic_delete;
    public static final int iconSize = R.dimen.iconSize;
    public static final int input_margin = R.dimen.input_margin;
    public static final int itemHeight = R.dimen.itemHeight;
    public static final int itemMargin = R.dimen.itemMargin;
    public static final int itemSpacing = R.dimen.itemSpacing;
    public static final int itemWidth = R.dimen.itemWidth;
    public static final int link_preview_card_width = R.dimen.link_preview_card_width;
    public static final int link_preview_image_size = R.dimen.link_preview_image_size;
    public static final int list_bottom_margin = R.dimen.list_bottom_margin;
    public static final int maxBubbleWidth = R.dimen.maxBubbleWidth;
    public static final int moreCardWidth = R.dimen.moreCardWidth;
    public static final int previewImageDimen = R.dimen.previewImageDimen;
    public static final int signature_icon_size = R.dimen.signature_icon_size;
    public static final int sttSpacing = R.dimen.sttSpacing;
    /**
     * thumbnailCornerRadius and thumbnail_corner_radius read two different dimension resources, so
     * changing one leaves corners sized by the other as they were.
     */
    public static final int thumbnailCornerRadius = R.dimen.thumbnailCornerRadius;
    public static final int thumbnailDefaultHeight = R.dimen.thumbnailDefaultHeight;
    public static final int thumbnailDefaultWidth = R.dimen.thumbnailDefaultWidth;
    public static final int thumbnailMaxSize = R.dimen.thumbnailMaxSize;
    public static final int thumbnailMinSize = R.dimen.thumbnailMinSize;
    public static final int thumbnail_corner_radius = R.dimen.thumbnail_corner_radius;

    /**
     * The private constructor leaves the static ids as the only way in.
     */
    private Placeholders() {
    }
}
