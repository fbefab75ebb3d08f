package com.belrazo.mepwl.integration;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Links opened from outside the app (a browser, a mail) as Android hands them to MoxoSchemeActivity. */
final class LinkSteps {
    /** The portal of the server the app talks to (server_base_url). */
    static final String PORTAL = "https://localhost/";

    private LinkSteps() {
    }

    static void open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Robolectric.buildActivity(MoxoSchemeActivity.class, view).setup();
        SignInSteps.idle();
    }

    /** A link of the server's host or the app's scheme that another app (a browser) hands on: the VIEW intent goes to
     * the activity the package manager resolves for it from the manifest, the link activity. */
    static void openFromOutside(Intent view) {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        Assert.assertNotNull("no activity is declared for " + view.getData(), target);
        Assert.assertEquals(MoxoSchemeActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(MoxoSchemeActivity.class, view).setup();
        SignInSteps.idle();
    }

    static void openFromOutside(String link) {
        openFromOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** The next screen of the app started (system dialogs, such as the permission request, skipped). */
    static Intent nextScreen() {
        for (Intent next = SignInSteps.nextStarted(); next != null; next = SignInSteps.nextStarted()) {
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    /** The main window the sign-in opened, on its profile tab, which must show the user's name. */
    static MainActivity mainWindowOf(String name, String shot) {
        Intent main = nextScreen();
        // the window of users who may add contacts is the dashboard's
        boolean dashboard = DashboardActivity.class.getName().equals(main.getComponent().getClassName());
        Assert.assertTrue(main.toString(), dashboard || MainActivity.class.getName().equals(main.getComponent().getClassName()));
        Class<? extends MainActivity> type = dashboard ? DashboardActivity.class : MainActivity.class;
        MainActivity window = Robolectric.buildActivity(type, main).setup().get();
        SignInSteps.idle();
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(3);
        SignInSteps.idle();
        SignInSteps.screenshot(window, shot);
        Assert.assertNotNull(name + " shown", ChatsetTestUtil.findText(window.getWindow().getDecorView(), name));
        return window;
    }

    static LocalSdkClient server() {
        return (LocalSdkClient) SdkClient.getInstance();
    }
}
