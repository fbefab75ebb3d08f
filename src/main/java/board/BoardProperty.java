package board;

/** The accent colour of the chats' look, set from the org's branding when the dashboard shows. */
public final class BoardProperty {
    public static int accentColor;

    private BoardProperty() {
    }
}
