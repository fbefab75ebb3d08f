/*
 * Static helpers that read, write and clear the system clipboard through ClipboardManager; writing
 * and clearing catch any exception and only log its message rather than throwing.
 */
package app.call.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.belrazo.util.Log;

public class ClipboardUtil {
    private static final String TAG = "y";

    public static void clearClipboard(Context context) {
        ClipboardManager clipMan = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            // API 28 and later clear the clip directly; older versions overwrite it with an empty
            // plain-text item instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipMan.clearPrimaryClip();
            } else {
                clipMan.setPrimaryClip(ClipData.newPlainText(null, ""));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void copy(Context context, CharSequence text) {
        copyText(context, text);
    }

    public static void copyText(Context context, CharSequence text) {
        // Every plain copy goes through here with one fixed label.
        copyTextWithLabel(context, "belrazo", text);
    }

    public static void copyTextWithLabel(Context context, String label, CharSequence text) {
        ClipboardManager clipMan = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = android.content.ClipData.newPlainText(label, text);
        try {
            clipMan.setPrimaryClip(clipData);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Only the first item of the primary clip is read, as text; null comes back when there is no
     * primary clip or when the clip, its first item or that item's text is null.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager clipMan = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        boolean hasClip = clipMan.hasPrimaryClip();
        if (hasClip) {
            ClipData clipData = clipMan.getPrimaryClip();
            if (clipData != null && clipData.getItemAt(0) != null && clipData.getItemAt(0).getText() != null) {
                return clipData.getItemAt(0).getText().toString();
            }
        }
        return null;
    }

}
