/*
 * Signs up two accounts, sets one account's presence through its profile's status editor, and
 * reads it back from the other account's view of that profile. setStatus and statusSeenBy each
 * sign in from a cleared or fresh state, so the two accounts take turns within one test. Two
 * statuses are set one after the other, each checked as seen by the viewer. A second test picks
 * each notification radio in turn on my profile, closes it, signs in again and checks the same
 * radio is still checked.
 */
package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.ChatsetTestUtil.shot;
import static com.belrazo.mepsdk.profile.ProfileSteps.openMyProfile;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.TextView;
import app.client.SdkClient;
import app.res.StringRes;
import app.res.ViewIds2;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** I set my status; each status is saved as itself and another account sees it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetStatusTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void iSetMyStatusBusyThenAwayAndOthersSeeEach() {
        String bea = ChatsetTestUtil.signUp("Bea", "Viewer");
        // The nanoTime suffix gives Ada a last name no earlier run used, so searching the contacts
        // for "Ada " plus it matches only this account.
        String last = "Status" + System.nanoTime();
        String ada = ChatsetTestUtil.signUp("Ada", last);

        setStatus(ada, StringRes.presence_busy, "i34_status_busy");
        assertEquals(text(StringRes.presence_busy), statusSeenBy(bea, "Ada " + last, "i34_seen_busy"));

        // Setting away after busy checks that a later status replaces the earlier one as the
        // viewer sees it.
        setStatus(ada, StringRes.presence_away, "i34_status_away");
        assertEquals(text(StringRes.presence_away), statusSeenBy(bea, "Ada " + last, "i34_seen_away"));
    }

    /**
     * The string resource is resolved through the application, giving the same text the status
     * rows and the presence label show.
     */
    private static String text(int status) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(status);
    }

    /** From the app's start: my profile > my status > the status of that name; the status list shown after. */
    private static void setStatus(String email, int status, String shot) {
        // Clearing first makes openMyProfile sign in as this email even when the viewer was the
        // one signed in last.
        SdkClient.getInstance().clearSession();
        ProfileDetailsActivity profile = openMyProfile(email, "Secret123!");
        EditPresenceActivity editor = ProfileSteps.tapOpen(profile, ViewIds2.presence_online_item, EditPresenceActivity.class);
        // clickRow picks the row whose text is the status's string, so the status is chosen as a
        // user would read it.
        clickRow(editor, editor.getString(status));
        shot(editor, shot);
    }

    /** Signed in as the viewer, the status another account's profile (opened from the contacts) shows. */
    private static String statusSeenBy(String viewer, String name, String shot) {
        ContactsActivity contacts = ChatsetTestUtil.contactsFromProfileTab(viewer);
        ChatsetTestUtil.searchContacts(contacts, name.toLowerCase()); // not as the row reads: the search hint repeats what is typed
        clickRow(contacts, name);
        // Clicking the contact row starts the profile details; building it from that intent
        // carries whatever the intent says about which user to show.
        ProfileDetailsActivity profile = Robolectric.buildActivity(ProfileDetailsActivity.class, nextStarted()).setup().get();
        idle();
        TextView presence = profile.findViewById(ViewIds2.presence_text);
        // The presence text must be found on the screenshot as well as read from the view; the
        // same text is returned for the caller to compare.
        assertNotNull(ChatsetTestUtil.onScreen(shot(profile, shot), presence.getText().toString()));
        return presence.getText().toString();
    }

    /** Each notification choice of my details picked once, kept when my details open again. */
    @Test
    public void eachNotificationChoiceIsKeptAfterReopening() {
        String nia = ChatsetTestUtil.signUp("Nia", "Notify");
        // The loop index picks both the radio id and the suffix of each screenshot name.
        int[] choices = {ViewIds2.notify_none_radio, ViewIds2.notify_mention_radio, ViewIds2.notify_all_radio};
        for (int i = 0; i < choices.length; i++) {
            // Each pass signs in afresh, so the choice is read back through a new session rather
            // than from the screen that set it.
            SdkClient.getInstance().clearSession();
            ProfileDetailsActivity profile = openMyProfile(nia, "Secret123!");
            shot(profile, "i64_notify_pick_" + i);
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(profile.findViewById(choices[i]));
            idle();
            // Finishing the profile and idling lets its teardown run before the session is cleared
            // for the reopen.
            profile.finish();
            idle();

            SdkClient.getInstance().clearSession();
            ProfileDetailsActivity reopened = openMyProfile(nia, "Secret123!");
            RadioButton kept = reopened.findViewById(choices[i]);
            assertNotNull(ChatsetTestUtil.onScreen(shot(reopened, "i64_notify_kept_" + i), kept.getText().toString()));
            assertTrue(kept.isChecked());
        }
    }
}
