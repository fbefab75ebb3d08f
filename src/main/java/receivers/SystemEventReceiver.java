/*
 * Logs the extras of each broadcast whose action is BinderEvents.ACTION_SYSTEM_EVENT, and does
 * nothing else.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrazo.util.Log;

import core.BinderEvents;

/** Receives the app's system event broadcasts (BinderEvents.ACTION_SYSTEM_EVENT) and logs them. */
public class SystemEventReceiver extends BroadcastReceiver {

    private static final String TAG = "SystemEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored without logging.
        if (BinderEvents.ACTION_SYSTEM_EVENT.equals(intent.getAction())) {
            Log.i(TAG, "onReceive: system event, extras={}", intent.getExtras());
        }
    }
}
