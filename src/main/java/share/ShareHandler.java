package share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.mepsdk.share.SelectChatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Content shared into the app from another app: the user picks the chat it goes to. The chosen
 * chat and the shared text come back to the sharing activity's onActivityResult under requestCode;
 * the shared files (EXTRA_STREAM) wait here until the chosen chat takes them (ChatPresenter.selectBinder).
 */
public final class ShareHandler {
    private static final List<Uri> sharedFiles = new ArrayList<>();

    private ShareHandler() {
    }

    public static void handleShare(Activity activity, int requestCode, Intent shareIntent) {
        boolean hasFiles = shareIntent.hasExtra(Intent.EXTRA_STREAM);
        synchronized (sharedFiles) {
            sharedFiles.clear();
            // one stream (ACTION_SEND) or a list of them (ACTION_SEND_MULTIPLE, or the copies StreamLoader made)
            ArrayList<Uri> streams = shareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                sharedFiles.addAll(streams);
            } else if (hasFiles && shareIntent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
                sharedFiles.add(shareIntent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
        }
        Intent picker = SelectChatActivity.createIntent(activity, hasFiles);
        picker.putExtra("extra_open_in_share_text", shareIntent.getStringExtra(Intent.EXTRA_TEXT));
        activity.startActivityForResult(picker, requestCode);
    }

    public static boolean hasSharedFiles() {
        synchronized (sharedFiles) {
            return !sharedFiles.isEmpty();
        }
    }

    /** The files of the last share, handed over once (to the chat chosen for them). */
    public static List<Uri> takeSharedFiles() {
        synchronized (sharedFiles) {
            List<Uri> files = new ArrayList<>(sharedFiles);
            sharedFiles.clear();
            return files;
        }
    }
}
