/*
 * Reads the clipboard text, normalizes it into a Uri and passes it to processUri; the clipboard is
 * cleared only when processing accepts the link.
 */
package app.call.util;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.Log;

class ClipboardReadTask implements Runnable {
    final ClipboardCheckTask checkTask;

    ClipboardReadTask(ClipboardCheckTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void run() {
        final String text = ClipboardUtil.getClipboardText(checkTask.activity);
        Log.v(MeetUriHandler.TAG, "clipboard text={}", text);
        // Null and empty text are both skipped, so an empty or non-text clipboard does nothing.
        if (!TextUtils.isEmpty(text)) {
            Uri uri = Uri.parse(text);
            String decodedText = Uri.decode(uri.toString());
            Uri decodedUri = Uri.parse(decodedText);
            Log.d(MeetUriHandler.TAG, "Uri from clipboard: {}", decodedUri);
            // Clearing after acceptance stops the same link from being found on the next check.
            if (checkTask.uriHandler.processUri(checkTask.activity, decodedUri, checkTask.showDialog, checkTask.callback)) {
                ClipboardUtil.clearClipboard(checkTask.activity);
            }
        }
    }
}
