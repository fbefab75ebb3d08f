/*
 * Holds the display settings of one action in a swiped row, for the code that draws the menu to
 * read back through the getters. The setters only store values; setText, setTextSize and
 * setTextColor forward to the matching title setters. Values stay 0 or null until set.
 */
package swipe;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One action of a swiped row: its background, icon, title (text, size, colour) and width.
 */
public class SwipeMenuItem {
    /**
     * Used only by setTitle(int) to turn a string resource into text.
     */
    private final Context context;
    private int background;
    private Drawable image;
    private CharSequence title;
    private int titleSize;
    private int titleColor;
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /**
     * Stores the id unresolved, so whoever draws the item must resolve it to a colour.
     */
    public void setBackground(int colorRes) {
        background = colorRes;
    }

    public int getBackground() {
        return background;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public Drawable getImage() {
        return image;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * Resolves the text once, at call time, through the context given to the constructor.
     */
    public void setTitle(int titleRes) {
        setTitle(context.getString(titleRes));
    }

    public void setText(CharSequence text) {
        setTitle(text);
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitleSize(int size) {
        titleSize = size;
    }

    public void setTextSize(int size) {
        setTitleSize(size);
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public void setTextColor(int color) {
        setTitleColor(color);
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
}
