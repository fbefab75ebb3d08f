/*
 * Gives R.color resource ids the names callers use, one static final int per colour. Each is read
 * from the same package's R class when this class is initialised, since ColorRes2 imports no other
 * R. The values are resource ids, not ARGB colours: a caller gets a colour by passing one to
 * Resources.getColor or ContextCompat.getColor, which also picks the variant for the current
 * configuration. The class holds no state and has no methods. Where R's fields are compile-time
 * constants, javac copies each value into the calling class, so callers must be rebuilt when the
 * ids change.
 */
package app.res;

/**
 * Colour resource ids under the names callers use; each reads the generated R.
 */
public final class ColorRes2 {
    public static final int J = R.color.J;
    /**
     * badgeTextColor, badge_text and badge_background read three separate colour resources, so
     * changing one leaves the others as they are.
     */
    public static final int badgeTextColor = R.color.badgeTextColor;
    public static final int badge_background = R.color.badge_background;
    public static final int badge_text = R.color.badge_text;
    public static final int brand_text_color = R.color.brand_text_color;
    public static final int colorAccent = R.color.colorAccent;
    public static final int colorPreviewBackground = R.color.colorPreviewBackground;
    public static final int colorPreviewIcon = R.color.colorPreviewIcon;
    /**
     * The URL, link, highlight and preview colours come in light and dark pairs, for example
     * colorUrlHighlightBg with colorUrlHighlightDarkBg and linkText with linkTextDark. Each name
     * is its own resource, and nothing here picks between the two, so that choice rests with the
     * caller.
     */
    public static final int colorUrlHighlightBg = R.color.colorUrlHighlightBg;
    public static final int colorUrlHighlightDarkBg = R.color.colorUrlHighlightDarkBg;
    public static final int colorUrlText = R.color.colorUrlText;
    public static final int colorUrlTextDark = R.color.colorUrlTextDark;
    public static final int color_status_connected = R.color.color_status_connected;
    public static final int color_status_error = R.color.color_status_error;
    public static final int completed_text = R.color.completed_text;
    public static final int containerBackground = R.color.containerBackground;
    public static final int cover_mask = R.color.cover_mask;
    public static final int darkPreviewBackground = R.color.darkPreviewBackground;
    public static final int darkPreviewIconTint = R.color.darkPreviewIconTint;
    public static final int defaultColor = R.color.defaultColor;
    public static final int delete_text = R.color.delete_text;
    public static final int destructive = R.color.destructive;
    public static final int dingdone_item_red = R.color.dingdone_item_red;
    public static final int disabled_content = R.color.disabled_content;
    public static final int done_label_text = R.color.done_label_text;
    public static final int enabled_content = R.color.enabled_content;
    public static final int erase_button_color = R.color.erase_button_color;
    public static final int gray_text = R.color.gray_text;
    public static final int highlight_background = R.color.highlight_background;
    public static final int highlight_background_dark = R.color.highlight_background_dark;
    public static final int iconDisabled = R.color.iconDisabled;
    public static final int inactive_color = R.color.inactive_color;
    public static final int linkHighlight = R.color.linkHighlight;
    public static final int linkHighlightDark = R.color.linkHighlightDark;
    public static final int linkText = R.color.linkText;
    public static final int linkTextDark = R.color.linkTextDark;
    public static final int link_card_background_dark = R.color.link_card_background_dark;
    public static final int link_card_icon_tint_dark = R.color.link_card_icon_tint_dark;
    public static final int locked_bullet_color = R.color.locked_bullet_color;
    public static final int meet_notification_color = R.color.meet_notification_color;
    public static final int mentionForeground = R.color.mentionForeground;
    public static final int notificationColor = R.color.notificationColor;
    public static final int o = R.color.o;
    public static final int overdue_text = R.color.overdue_text;
    public static final int participantText = R.color.participantText;
    public static final int presence_busy = R.color.presence_busy;
    public static final int presence_online = R.color.presence_online;
    public static final int previewFailedText = R.color.previewFailedText;
    public static final int q = R.color.q;
    public static final int recordingColor = R.color.recordingColor;
    public static final int red = R.color.red;
    public static final int status_10_color = R.color.status_10_color;
    public static final int status_20_color = R.color.status_20_color;
    public static final int status_badge_background = R.color.status_badge_background;
    public static final int status_completed = R.color.status_completed;
    public static final int status_declined_background = R.color.status_declined_background;
    public static final int step_completed = R.color.step_completed;
    public static final int step_declined = R.color.step_declined;
    public static final int swipe_delete_background = R.color.swipe_delete_background;
    public static final int tabTextColor = R.color.tabTextColor;
    /**
     * textDisabled, textPrimary and textSecondary are three resources; to switch a view between
     * them, pass a different id rather than changing one of these.
     */
    public static final int textDisabled = R.color.textDisabled;
    public static final int textPrimary = R.color.textPrimary;
    public static final int textSecondary = R.color.textSecondary;
    public static final int unread_badge = R.color.unread_badge;
    public static final int withdrawn_text = R.color.withdrawn_text;
    public static final int y = R.color.y;

    /**
     * With only this private constructor, no code outside the class can create an instance, so all
     * access is through the static fields.
     */
    private ColorRes2() {
    }
}
