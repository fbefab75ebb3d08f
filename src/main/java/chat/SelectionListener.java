package chat;

/** The accent colour of selections in chats, set from the org's branding when the dashboard shows. */
public final class SelectionListener {
    public static int accentColor;

    private SelectionListener() {
    }
}
