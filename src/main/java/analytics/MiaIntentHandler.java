package analytics;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.common.Navigator;

import core.AppContext;

/**
 * Opens the incoming-meet screen (flag 5, the meet ring screen) for a tapped meet-invitation
 * notification; the notification's extras go along.
 */
public final class MiaIntentHandler {
    private MiaIntentHandler() {
    }

    public static void openMia(Intent notificationIntent) {
        Context context = AppContext.getContext();
        Intent intent = new Intent(context, Navigator.getActivityClass(5));
        if (notificationIntent.getExtras() != null) {
            intent.putExtras(notificationIntent.getExtras());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
