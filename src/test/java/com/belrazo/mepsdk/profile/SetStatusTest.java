package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.profile.ProfileSteps.open;
import static com.belrazo.mepsdk.profile.ProfileSteps.openMyProfile;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.res.StringRes;
import app.res.ViewIds2;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 13 job 11 (first half): I set my status; the server holds it and another account sees it. */
@RunWith(RobolectricTestRunner.class)
public class SetStatusTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void iSetMyStatusToBusyAndOthersSeeIt() {
        String beaEmail = "bea" + System.nanoTime() + "@example.com";
        SdkClient.getInstance().register(beaEmail, null, "Bea", "Viewer", "secret12", null);
        SdkClient.getInstance().clearSession();
        String adaEmail = "ada" + System.nanoTime() + "@example.com";
        SdkClient.getInstance().register(adaEmail, null, "Ada", "Busy", "secret12", null);
        String adaId = MyProfileInteractorImpl.getInstance().getOrganization().getUserId();
        SdkClient.getInstance().clearSession();

        ProfileDetailsActivity profile = openMyProfile(adaEmail, "secret12");
        EditPresenceActivity editor = open(profile, ViewIds2.presence_online_item, EditPresenceActivity.class);
        clickRow(editor, editor.getString(StringRes.presence_busy));

        assertEquals(200, SdkClient.getInstance().getStatusCode(adaId, "", "presence_status"));

        // Bea sees Ada busy on her profile
        SdkClient.getInstance().clearSession();
        MainActivity window = signInToMainWindow(beaEmail, "secret12");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(3);
        idle();
        ContactsActivity contacts = open(window, ViewIds2.contactsItem, ContactsActivity.class);
        clickRow(contacts, "Ada Busy");
        ProfileDetailsActivity ada = Robolectric.buildActivity(ProfileDetailsActivity.class, nextStarted()).setup().get();
        idle();
        assertEquals(ada.getString(StringRes.presence_busy),
                ((TextView) ada.findViewById(ViewIds2.presence_text)).getText().toString());
    }
}
