package app.util2;

/** How the "@name" mentions in a message are marked: bold text, or the branding colour behind them. */
public enum MentionStyle {
    BOLD,
    BRANDING_BACKGROUND
}
