package listener;

/**
 * Per-chat customization held by a ChatController (its "member list" slot): which chat actions are
 * allowed, the chat style and the colors and sizes of the chat screen. A new one allows everything
 * and sets no colors; a color or size of 0 means "not set", and callers then keep their own.
 */
public class ChatListener {

    /** The look of the chat screen. */
    public enum Style {
        STYLE_DEFAULT,
        STYLE_CLASSIC
    }

    /** An entry shown among a chat's members: a quick link with its icon, name and what a tap does. */
    public static class ChatMemberEntry {
        private String icon;
        private String name;
        private android.view.View.OnClickListener onClickListener;

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public android.view.View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public void setOnClickListener(android.view.View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }
    }

    private Style style = Style.STYLE_DEFAULT;
    private boolean callEnabled = true;
    private boolean meetEnabled = true;
    private boolean sessionEnabled = true;
    private boolean acdEnabled = true;
    private boolean allowed = true;
    private boolean inputAllowed = true;
    private boolean voiceAllowed = true;
    private boolean shareAllowed = true;
    private boolean interactionEnabled = true;
    private boolean copyEnabled = true;
    private boolean addFileEnabled = true;
    private boolean filesVisible = true;
    private boolean tabsVisible = true;
    private int backgroundColor;
    private int textColor;
    private int activeTextColor;
    private int primaryTextColor;
    private int textSize;
    private int secondaryTextSize;
    private long endTime;
    private long joinTime;
    private long repeatTime;

    public void setCallEnabled(boolean callEnabled) {
        this.callEnabled = callEnabled;
    }

    public void setMeetEnabled(boolean meetEnabled) {
        this.meetEnabled = meetEnabled;
    }

    public void setSessionEnabled(boolean sessionEnabled) {
        this.sessionEnabled = sessionEnabled;
    }

    public void setAcdEnabled(boolean acdEnabled) {
        this.acdEnabled = acdEnabled;
    }

    public boolean isCallEnabled() {
        return callEnabled;
    }

    public boolean isMeetEnabled() {
        return meetEnabled;
    }

    public boolean isSessionEnabled() {
        return sessionEnabled;
    }

    public boolean isAcdEnabled() {
        return acdEnabled;
    }

    public Style getStyle() {
        return style;
    }

    /** Chat actions (menu entries on messages) are allowed. */
    public boolean isAllowed() {
        return allowed;
    }

    public boolean allowsInput() {
        return inputAllowed;
    }

    public boolean isVoiceAllowed() {
        return voiceAllowed;
    }

    public boolean isShareAllowed() {
        return shareAllowed;
    }

    public boolean isInteractionEnabled() {
        return interactionEnabled;
    }

    public boolean isCopyEnabled() {
        return copyEnabled;
    }

    public boolean isAddFileEnabled() {
        return addFileEnabled;
    }

    public boolean isFilesVisible() {
        return filesVisible;
    }

    public boolean isTabsVisible() {
        return tabsVisible;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getActiveTextColor() {
        return activeTextColor;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getSecondaryTextSize() {
        return secondaryTextSize;
    }

    /** Earliest end time for file actions; 0 means no limit. */
    public long getEndTime() {
        return endTime;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public long getRepeatTime() {
        return repeatTime;
    }

    // ---- asked by the page viewer ----

    private boolean ready = true;
    private boolean cameraAllowed = true;
    private int annotationConfig;
    private java.util.List<ChatMemberEntry> members = new java.util.ArrayList<>();

    /** The chat's pages may be signed from the viewer. */
    public boolean isReady() {
        return ready;
    }

    /** The viewer may take pictures with the camera. */
    public boolean isCameraAllowed() {
        return cameraAllowed;
    }

    /** Which annotation tools the chat's viewer offers (0: the default set). */
    public int getAnnotationConfig() {
        return annotationConfig;
    }

    /** The entries shown among the chat's members (quick links). */
    public java.util.List<ChatMemberEntry> getMembers() {
        return members;
    }
}
