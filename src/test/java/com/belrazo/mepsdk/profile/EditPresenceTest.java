/*
 * Checks the out-of-office editor on one's own profile: turning it on with an away message, a
 * backup user and an end date, saving it, and a second account seeing it, or no longer seeing it,
 * on that person's profile in Contacts; one test rotates the editor and checks that its row is not
 * shown twice. account registers and signs out, openEditor signs in and taps the presence row,
 * page reaches the editor's inner fragment, save taps the toolbar action found on a rendered shot,
 * and profileOf signs in as the viewer and opens the person from Contacts. State saved under one
 * login is read back after clearSession and a new sign-in, so the steps within each test depend on
 * their order.
 */
package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.ChatsetTestUtil.searchContacts;
import static com.belrazo.mepsdk.ChatsetTestUtil.onScreen;
import static com.belrazo.mepsdk.ChatsetTestUtil.shot;
import static com.belrazo.mepsdk.profile.ProfileSteps.open;
import static com.belrazo.mepsdk.profile.ProfileSteps.openMyProfile;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.screenshot;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.model2.ChatConfig;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.DateFormatter;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import ooo.OooUtils;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.profile.presence.SelectUserActivity;
import java.util.Calendar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Set myself out of office with an end date, an away message and a backup user;
 * others see it; turned off again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPresenceTest {
    /**
     * JUnit applies this public rule around each test method in the class.
     */
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** In the backup-user picker: searches for the name and taps the row. */
    private static SelectUserActivity pick(ShadowActivity.IntentForResult started, String typed, String name) {
        // started.intent is the intent the editor launched for a result; searchPicker starts the
        // picker with it and types the search text.
        SelectUserActivity select = com.belrazo.mepsdk.ChatsetTestUtil.searchPicker(started.intent, typed);
        // The row is tapped by its displayed name; the picker is returned so the caller can read
        // the result it set.
        clickRow(select, name);
        return select;
    }

    /** A signed-up account (first name, last name); returns its email. */
    private static String account(String first, String last) {
        String email = first.toLowerCase() + System.nanoTime() + "@example.com";
        // Registers with the given names and the password "secret12" that every sign-in in this
        // class uses; the other arguments are null.
        SdkClient.getInstance().register(email, null, first, last, "secret12", null);
        // Registering leaves that account signed in, so the session is cleared to let the next
        // step sign in as someone else.
        SdkClient.getInstance().clearSession();
        return email;
    }

    /** From the app's start: my profile > the out-of-office row. Returns the editor's page. */
    private static EditPresenceActivity openEditor(String email) {
        ProfileDetailsActivity profile = openMyProfile(email, "secret12");
        // tapOpen taps the presence_offline_item row and returns the EditPresenceActivity that the
        // tap started.
        return ProfileSteps.tapOpen(profile, ViewIds2.presence_offline_item, EditPresenceActivity.class);
    }

    private static View page(EditPresenceActivity editor) {
        // Goes through two fragment managers, the activity's tag "EditPresenceActivity" and then
        // its child "OooFragment"; if either tag changes, findFragmentByTag returns null and this
        // line throws.
        return editor.getSupportFragmentManager().findFragmentByTag("EditPresenceActivity")
                .getChildFragmentManager().findFragmentByTag("OooFragment").requireView();
    }

    /** The toolbar's save action (its word is the hidden string Vo), as the phone's screen shows it; tapped. */
    private static void save(EditPresenceActivity editor, String shot) {
        // The action is found by its text on a rendered shot, so it must actually show on the
        // 360dp-wide screen, not just exist in the view tree.
        View save = onScreen(shot(editor, shot), editor.getString(StringRes.Vo));
        assertNotNull("the toolbar shows its save action", save);
        save.performClick();
        idle();
    }

    /** Signed in as who, Contacts > the person's row: their profile, laid out on the phone's screen. */
    private static ProfileDetailsActivity profileOf(String who, String name) {
        // Clears the session first, whatever login a test left behind, so the profile is seen as
        // the viewer sees it.
        SdkClient.getInstance().clearSession();
        MainActivity window = signInToMainWindow(who, "secret12");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(3);
        idle();
        ContactsActivity contacts = open(window, ViewIds2.contactsItem, ContactsActivity.class);
        // The search narrows the list so that the row for the name can be found among the
        // contacts.
        searchContacts(contacts, name.toLowerCase()); // not as the row reads: the search hint repeats what is typed
        clickRow(contacts, name);
        // Builds the started profile through create, start and resume, so its views are laid out
        // before the caller takes a shot.
        ProfileDetailsActivity profile = Robolectric.buildActivity(ProfileDetailsActivity.class, nextStarted()).setup().get();
        idle();
        return profile;
    }

    @Test
    public void setsOutOfOfficeWithAMessageAndABackupUser() {
        // Bea is registered directly instead of with account(), because her id is needed while she
        // is still signed in.
        String beaEmail = "bea" + System.nanoTime() + "@example.com";
        SdkClient.getInstance().register(beaEmail, null, "Bea", "Backup", "secret12", null);
        // Read right after register, while Bea's session is live, so it is her id; it is later
        // compared with the saved backup user.
        String beaId = MyProfileInteractorImpl.getInstance().getOrganization().getUserId();
        // a backup user is an internal member (the backup picker lists only those)
        com.belrazo.mepsdk.ChatsetTestUtil.makeInternal();
        SdkClient.getInstance().clearSession();
        // Ada is created after Bea's session is cleared, so she is the one who goes out of office.
        String adaEmail = account("Ada", "Away");

        EditPresenceActivity editor = openEditor(adaEmail);
        View ooo = page(editor);
        // Tapping the out-of-office label turns it on, which shows the further options.
        onScreen(shot(editor, "i46_ooo_opened"), editor.getString(R.string.people_out_of_office)).performClick();
        idle();
        RecyclerView messages = ooo.findViewById(ViewIds2.T9);
        shot(editor, "i46_ooo_on");
        // The item at adapter position 2 is chosen; the checks below expect message index 2 and
        // OooUtils.getReasonText(2), so the position and the index must match. The holder is null
        // if that row is not laid out, and this line then throws.
        messages.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();

        // Add backup user > Bea
        onScreen(shot(editor, "i46_ooo_message"), editor.getString(StringRes.Add_backup_user)).performClick();
        idle();
        ShadowActivity shadow = shadowOf(editor);
        // Robolectric does not hand results between activities by itself: the test takes the
        // intent started for a result, runs the picker alone, and feeds its result code and intent
        // back with receiveResult.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        ShadowActivity select = shadowOf(pick(started, "Backup", "Bea Backup"));
        assertEquals(Activity.RESULT_OK, select.getResultCode());
        shadow.receiveResult(started.intent, Activity.RESULT_OK, select.getResultIntent());
        idle();

        // End date > a day next week > OK
        View endRow = (View) onScreen(shot(editor, "i46_ooo_backup_set"), editor.getString(R.string.people_ooo_end)).getParent();
        assertEquals(ViewIds2.O9, endRow.getId());
        endRow.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Seven days from now; Calendar.add carries the change over month and year ends, and its
        // zero-based month is what DatePicker.updateDate expects.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 7);
        picker.getDatePicker().updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        screenshot(picker.getWindow().getDecorView(), "i46_ooo_end_picker");
        // The positive button confirms the date picked above.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        save(editor, "i46_ooo_set");

        ChatConfig me = MyProfileInteractorImpl.getInstance().getOrganization();
        assertEquals(beaId, me.getOooBackupUserId());
        // A start time above 0 means out of office is on; it was set when the option was switched
        // on, not picked here.
        assertTrue(me.getOooStartTime() > 0);
        // The end is compared as formatted dates so that the time of day does not matter, only the
        // day chosen.
        assertEquals(DateFormatter.formatDate(end.getTimeInMillis()), DateFormatter.formatDate(me.getOooEndTime()));
        assertEquals(2, me.getOooMessage().index);

        // Bea sees it on Ada's profile: out of office, from today, with the away message
        ProfileDetailsActivity ada = profileOf(beaEmail, "Ada Away");
        View seen = shot(ada, "i46_ooo_seen_by_bea");
        assertNotNull(onScreen(seen, ada.getString(StringRes.presence_unreachable)));
        assertNotNull(onScreen(seen, OooUtils.getReasonText(2)));
    }

    @Test
    public void turnedSidewaysTheEditorIsShownOnce() {
        ProfileDetailsActivity profile = openMyProfile(account("Ada", "Turned"), "secret12");
        // Opens the editor from the presence row of the profile.
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(profile.findViewById(ViewIds2.presence_offline_item));
        idle();
        org.robolectric.android.controller.ActivityController<EditPresenceActivity> screen =
                Robolectric.buildActivity(EditPresenceActivity.class, nextStarted()).setup();
        idle();
        // "+land" adds landscape to the current qualifiers; recreate then tears down the activity
        // and rebuilds it under that configuration.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        EditPresenceActivity editor = screen.recreate().get();
        idle();
        View turned = shot(editor, "i95_ooo_turned");
        // Counts views whose text starts with the out-of-office label; a second copy left over
        // from the recreate would make the count 2.
        assertEquals("one out-of-office row, not two laid one over the other", 1,
                com.belrazo.mepsdk.ChatsetTestUtil.startingWith(turned, editor.getString(R.string.people_out_of_office)).size());
        // Finishes the rotated editor so it does not remain open after the test.
        editor.finish();
        idle();
    }

    @Test
    public void turnsOutOfOfficeOffAgain() {
        String beaEmail = account("Bea", "Watcher");
        String adaEmail = account("Ada", "Back");
        EditPresenceActivity editor = openEditor(adaEmail);
        // Turned on with no end date, then saved right away.
        onScreen(shot(editor, "i46_ooo_opened_off"), editor.getString(R.string.people_out_of_office)).performClick();
        idle();
        save(editor, "i46_ooo_on_saved");
        assertTrue(MyProfileInteractorImpl.getInstance().getOrganization().getOooStartTime() > 0);

        // reopened: on, with no end date; turned off and saved
        SdkClient.getInstance().clearSession();
        editor = openEditor(adaEmail);
        View ooo = page(editor);
        View reopened = shot(editor, "i46_ooo_reopened");
        // The Y9 switch must still be checked after reopening.
        assertTrue(((SwitchCompat) ooo.findViewById(ViewIds2.Y9)).isChecked());
        assertNotNull("the end date says there is none", onScreen(reopened, editor.getString(StringRes.vk)));
        // Tapping the label again turns it off.
        onScreen(reopened, editor.getString(R.string.people_out_of_office)).performClick();
        idle();
        save(editor, "i46_ooo_off");
        // A start time of 0 is the saved "off" state.
        assertEquals(0, MyProfileInteractorImpl.getInstance().getOrganization().getOooStartTime());

        // Bea no longer sees her out of office
        ProfileDetailsActivity ada = profileOf(beaEmail, "Ada Back");
        // Without out of office, presence_unreachable must not show on Ada's profile.
        assertNull(onScreen(shot(ada, "i46_ooo_off_seen_by_bea"), ada.getString(StringRes.presence_unreachable)));
    }
}
