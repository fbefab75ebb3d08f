package util;

/**
 * The size of the screen in pixels (the floating meeting window places itself by it).
 */
public class ScreenSize {
    public int width;
    public int height;

    @Override
    public String toString() {
        return "ScreenSize{width=" + width + ", height=" + height + "}";
    }
}
