/*
 * Reads a position comment's index and its x and y coordinates from stored long properties, and
 * getTitle returns that index.
 */
package app.model2;

public class PositionComment extends MediaItem {
    public int getPositionCommentIndex() {
        // The cast to int drops the high bits of any value outside the int range.
        return (int) super.getLongProperty(Keys.POSITION_COMMENT_INDEX);
    }

    /** A position comment is titled by its number on the page. */
    public int getTitle() {
        return getPositionCommentIndex();
    }

    public int getX() {
        return (int) super.getLongProperty(Keys.X);
    }

    public int getY() {
        return (int) super.getLongProperty(Keys.Y);
    }

    private interface Keys {
        String POSITION_COMMENT_INDEX = "position_comment_index";
        String X = "x";
        String Y = "y";
    }
}
