package board;

/** The accent colour of the chats' look, set from the org's branding when the dashboard shows. */
public final class ThemeStyle {
    public static int accentColor;

    private ThemeStyle() {
    }
}
