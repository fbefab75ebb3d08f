package com.belrazo.mepsdk.internal.dashboard;

import android.content.Context;
import android.content.Intent;

import com.belrazo.mepsdk.internal.landing.MainActivity;

/**
 * The main window of users who can add contacts: the same tabs, opened on the dashboard.
 */
public class DashboardActivity extends MainActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** The dashboard's ongoing meets changed; the window shows them on the dashboard tab itself. */
    public void onOngoingMeetsChanged() {
    }
}
