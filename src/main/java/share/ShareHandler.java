package share;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.mepsdk.share.SelectChatActivity;

/**
 * Content shared into the app from another app: the user picks the chat it goes to. The chosen
 * chat comes back to the sharing activity's onActivityResult under requestCode.
 */
public final class ShareHandler {
    private ShareHandler() {
    }

    public static void handleShare(Activity activity, int requestCode, Intent shareIntent) {
        boolean hasFiles = shareIntent.hasExtra(Intent.EXTRA_STREAM);
        activity.startActivityForResult(SelectChatActivity.createIntent(activity, hasFiles), requestCode);
    }
}
