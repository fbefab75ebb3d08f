/*
 * Enumerates five icon kinds as plain constants with no data.
 */
package app.feed.decision

enum class IconKind {
    ICON_2PX,
    FILE_FORMAT_BADGE,
    TEMPLATE_ICON,
    ACTION_ICON,
    PIN_ICON
}
