/*
 * Exposes two dialog layout resource ids as public int constants.
 */
package app.res.ids;

public final class MeetLayoutIds {
    public static final int firstResId = R.layout.dialog_help;
    public static final int secondResId = R.layout.dialog_help_section;
}
