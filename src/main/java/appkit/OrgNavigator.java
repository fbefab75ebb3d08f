/*
 * Starts the activity class that Navigator returns for 23, passing the org name, domain and email
 * as extras; a null activity starts nothing.
 */
package appkit;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.binder.ui.common.Navigator;

/**
 * Opens the sign-in page of an org (the portal sign-in screen, Navigator flag 23).
 */
public final class OrgNavigator {
    private OrgNavigator() {
    }

    public static void openOrgPage(Activity activity, String orgName, String domain, String email) {
        // The class is looked up before the null check, so the lookup runs even when nothing is
        // started.
        Class<?> page = Navigator.getActivityClass(23);
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, page);
        intent.putExtra("org_name", orgName);
        intent.putExtra("domain", domain);
        intent.putExtra("email", email);
        activity.startActivity(intent);
    }
}
