package web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.util.Log;

import core.AppContext;

/**
 * Opens a link in whatever app handles it (usually the browser), from any screen: it starts from
 * the application context, so the activity runs in a new task.
 */
public class UrlOpener {

    private static final String TAG = "UrlOpener";

    public static void open(String url) {
        Context context = AppContext.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "open: no app for {}", url);
        }
    }
}
