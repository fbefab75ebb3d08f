/*
 * Builds a quick link in code and hands it to QuickLinkClickHandler on a signed-in main window.
 * The test then checks that QuickLinkBrowser is the screen started and that its WebView loads the
 * link's address.
 */
package com.belrazo.mepsdk.quicklink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import app.actionitems.WebAppLink;
import app.client.SdkClient;
import app.res.R;
import com.belrazo.mepwl.SignInSteps;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A plain quick link, clicked, opens inside the app's browser on its address. */
@RunWith(RobolectricTestRunner.class)
public class QuickLinkBrowserTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void plainQuickLinkOpensInBrowser() {
        String email = SignInSteps.account("Link", "secret-1");
        Activity main = SignInSteps.signInToMainWindow(email, "secret-1");
        WebAppLink link = new WebAppLink();
        link.setIdentity("normal");
        link.setTitle("Help desk");
        // The address is only compared with the URL the shadow WebView records as last loaded, so
        // nothing needs to answer there.
        link.setUrl("http://127.0.0.1:1/help");

        // Only the link argument is given; the other three are passed as null.
        new QuickLinkClickHandler(main).onQuickLink(null, null, link, null);
        SignInSteps.idle();
        Intent next = SignInSteps.nextStarted();
        assertEquals(QuickLinkBrowser.class.getName(), next.getComponent().getClassName());
        QuickLinkBrowser browser = Robolectric.buildActivity(QuickLinkBrowser.class, next).setup().get();
        SignInSteps.idle();

        WebView page = browser.findViewById(R.id.web_view);
        // getLastLoadedUrl must equal the link's URL exactly.
        assertEquals("http://127.0.0.1:1/help", shadowOf(page).getLastLoadedUrl());
    }
}
