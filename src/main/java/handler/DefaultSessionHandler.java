package handler;

import android.content.Context;
import android.content.Intent;

import com.belrazo.util.Log;

import chat.ChatClientInternal;
import core.AppContext;

/**
 * When the server ends the session (codes 150/160/170), the user is signed out on this device and
 * the app starts again from its launcher, which shows the sign-in.
 */
public class DefaultSessionHandler implements AppContext.SessionHandler {

    private static final String TAG = "DefaultSessionHandler";

    @Override
    public void onSessionError(String reason) {
        Log.w(TAG, "onSessionError: reason={}", reason);
        ChatClientInternal.localUnlink(null);
        Context context = AppContext.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }
}
