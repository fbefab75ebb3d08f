/*
 * Exposes one string resource id as a public int constant.
 */
package app.res.ids;

public final class MeetStringIds {
    public static final int titleResId = R.string.title_downloading_sync;
}
