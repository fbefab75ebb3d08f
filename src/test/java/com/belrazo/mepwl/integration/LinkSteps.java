package com.belrazo.mepwl.integration;

import android.content.Intent;
import android.net.Uri;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import com.belrazo.mepwl.SignInSteps;
import org.robolectric.Robolectric;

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

    /** The next screen of the app started (system dialogs, such as the permission request, skipped). */
    static Intent nextScreen() {
        for (Intent next = SignInSteps.nextStarted(); next != null; next = SignInSteps.nextStarted()) {
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    static LocalSdkClient server() {
        return (LocalSdkClient) SdkClient.getInstance();
    }
}
