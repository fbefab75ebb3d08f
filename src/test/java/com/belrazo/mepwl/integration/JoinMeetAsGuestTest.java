/*
 * Runs meeting-link joins from the guest's side. A host account starts a meeting through
 * MeetLinkSteps and steps away. The link is then opened signed out, or by a second account that is
 * signed in, and the join screen's fields are filled in and checked. Every activity that gets
 * built is added to the shown list, so the @After step can leave the meeting, finish them all and
 * sign out. The waiting-room tests have the test server admit or refuse the guest on the host's
 * behalf, then advance the main looper so the app sees the change.
 */
package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.google.android.material.textfield.TextInputLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import meet.MeetLinkBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Guest: someone not signed in opens a meeting's link, types a name on the join screen and is in the meeting under
 * it; without a name the screen asks for one. A password meeting's details show its host the password; its link asks for it: a wrong one is refused, the right one lets them in.
 * A waiting-room meeting's guest waits: in once the host lets them in, turned away if removed. A signed-in member on a
 * password meeting's link is asked only for the password (no name, email or Log in).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class JoinMeetAsGuestTest {
    /**
     * Activities built during one test, in the order they were added; the password test reads
     * strings from the first and takes a screenshot of the last, and leaveMeeting finishes every
     * one of them.
     */
    private final List<Activity> shown = new ArrayList<>();

    @Before
    public void signOut() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // frames run in SignInSteps.idle (see MeetTestUtil.signUp)
        SdkClient.getInstance().clearSession();
    }

    @After
    public void leaveMeeting() {
        // Leaving first, then idling, lets the meeting's teardown run before its screens are
        // finished; the session is cleared last of all.
        MeetManager.getInstance().leaveMeet();
        SignInSteps.idle();
        for (Activity a : shown) {
            a.finish();
        }
        SignInSteps.idle();
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void guestJoinsByLinkUnderTheTypedName() {
        String key = startedMeeting();
        Activity page = MeetLinkSteps.openLinkSignedOut(shown, key);
        ((EditText) page.findViewById(R.id.name_input)).setText("Gil Guest");
        page.findViewById(R.id.btn_ok).performClick();
        SignInSteps.idle();

        // The name typed on the join page must be the one the guest appears under in the meeting.
        MeetLinkSteps.assertInMeeting(shown, key, "Gil Guest");
    }

    @Test
    public void guestWithoutANameIsAskedForOne() {
        String key = startedMeeting();
        Activity page = MeetLinkSteps.openLinkSignedOut(shown, key);
        // Join is tapped while the name field is still empty.
        page.findViewById(R.id.btn_ok).performClick();
        SignInSteps.idle();

        TextInputLayout name = page.findViewById(R.id.meeting_user_name_input);
        // A non-null error on the name's layout is how the screen asks; no started screen and no
        // meeting membership confirm that nothing went ahead.
        assertNotNull("the name is asked for", name.getError());
        assertNull("no meeting opened", LinkSteps.nextScreen());
        assertFalse(MeetManager.isInMeet(key));
    }

    @Test
    public void guestJoinsWithThePasswordAfterAWrongOneIsRefused() {
        // Unlike startedMeeting below, the first flag is true here, and the meeting then comes
        // with a non-empty password, which the next lines check.
        UserBinder meet = MeetLinkSteps.startedMeeting(shown, SignInSteps.account("Ann", "secret-1"), "Budget review", true, false);
        String key = meet.getMeetSessionKey();
        String password = meet.getPassword();
        assertFalse("the meeting has a password", password.isEmpty());
        // The expected text is the format string filled in with the password, compared with the
        // row MeetLinkSteps reads from the host's meeting details.
        assertEquals("the host's meeting details show it", shown.get(0).getString(R.string.meet_password_format, password),
                MeetLinkSteps.hostRowOfDetails(shown, meet));
        MeetLinkSteps.hostStepsAway();

        Activity page = MeetLinkSteps.openLinkSignedOut(shown, key);
        TextInputLayout passwordLayout = page.findViewById(R.id.passwordLayout);
        TextInputLayout nameLayout = page.findViewById(R.id.meeting_user_name_input);
        assertTrue("the password is asked for", passwordLayout.isShown());
        // Each field is checked to be its layout's EditText, so the hint and the error set on that
        // layout really belong to that field.
        assertEquals("the password field is in its labelled box", page.findViewById(R.id.meeting_password_input), passwordLayout.getEditText());
        assertEquals(page.getString(R.string.RC_HINT_ENTER_PASSWORD), String.valueOf(passwordLayout.getHint()));
        assertEquals("the name field is in its labelled box", page.findViewById(R.id.name_input), nameLayout.getEditText());
        assertEquals(page.getString(R.string.RC_HINT_YOUR_NAME_OPTIONAL), String.valueOf(nameLayout.getHint()));
        android.widget.Button join = page.findViewById(R.id.btn_ok);
        assertTrue("Join shown with its word", join.isShown() && join.getText().length() > 0);
        assertTrue("the guest is asked for an email", page.findViewById(R.id.emailLayout).isShown());
        assertTrue("the guest may log in", page.findViewById(R.id.btn_company_log_in).isShown()
                && page.findViewById(R.id.btn_company_log_in).getHeight() > 0);
        nameLayout.getEditText().setText("Gil Guest");
        // Appending one character makes a password that cannot match; for example, a password p
        // becomes p followed by 1.
        passwordLayout.getEditText().setText(password + "1");
        SignInSteps.screenshot(page, "meet-guest-join-page");
        assertTrue("the typed password shows as dots", passwordLayout.getEditText().getTransformationMethod()
                instanceof android.text.method.PasswordTransformationMethod);
        join.performClick();
        SignInSteps.idle();
        // The refusal appears as the password layout's error text, while the page stays open with
        // no new screen and no membership.
        assertEquals(page.getString(R.string.RC_MSG_INCORRECT_MEETING_PASSWORD), String.valueOf(passwordLayout.getError()));
        assertNull("no meeting opened", LinkSteps.nextScreen());
        assertFalse(MeetManager.isInMeet(key));

        SignInSteps.screenshot(page, "meet-guest-wrong-password");
        // The same page and Join button are used again with the right password, showing that a
        // refusal leaves the join screen usable.
        passwordLayout.getEditText().setText(password);
        join.performClick();
        SignInSteps.idle();
        MeetLinkSteps.assertInMeeting(shown, key, "Gil Guest");
        SignInSteps.screenshot(shown.get(shown.size() - 1), "meet-guest-joined");
    }

    @Test
    public void signedInMemberIsAskedOnlyForThePassword() {
        String key = MeetLinkSteps.startedMeeting(shown, SignInSteps.account("Ann", "secret-1"), "Budget review", true, false).getMeetSessionKey();
        MeetLinkSteps.hostStepsAway();
        shown.add(SignInSteps.signInToMainWindow(SignInSteps.account("Ben", "secret-1"), "secret-1"));
        // The empty loop drains every screen the sign-in started, so the next one read belongs to
        // the link.
        while (SignInSteps.nextStarted() != null) { }
        // The link is built for host localhost with the default path and opened directly, since
        // this member is signed in.
        LinkSteps.open(MeetLinkBuilder.buildMeetUrl("localhost", key, MeetLinkBuilder.getDefaultPath()));
        Intent join = MeetLinkSteps.awaitScreen();
        assertNotNull("a screen opened", join);
        assertEquals(PreJoinMeetingActivity.class.getName(), join.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(PreJoinMeetingActivity.class, join).setup().get();
        shown.add(page);
        SignInSteps.idle();

        assertTrue("the password is asked for", page.findViewById(R.id.passwordLayout).isShown());
        assertTrue("Join shown", page.findViewById(R.id.btn_ok).isShown());
        // isShown is false when the view or any of its parents is not visible, so these checks
        // hold however the page hides the fields.
        assertFalse("no name asked", page.findViewById(R.id.meeting_user_name_input).isShown());
        assertFalse("no email asked", page.findViewById(R.id.emailLayout).isShown());
        assertFalse("no Log in for a signed-in member", page.findViewById(R.id.btn_company_log_in).isShown());
        SignInSteps.screenshot(page, "meet-member-join-page");
    }

    /** Ann schedules "Town hall", starts it and steps out of it on this phone, then signs out; its key. */
    private String startedMeeting() {
        // The last two flags are both false here, while the password tests pass true and false and
        // the waiting-room tests pass false and true.
        String key = MeetLinkSteps.startedMeeting(shown, SignInSteps.account("Ann", "secret-1"), "Town hall", false, false).getMeetSessionKey();
        MeetLinkSteps.hostStepsAway();
        return key;
    }

    @Test
    public void guestWaitsUntilTheHostLetsThemIn() {
        String host = SignInSteps.account("Ann", "secret-1");
        String key = MeetLinkSteps.startedMeeting(shown, host, "Open office", false, true).getMeetSessionKey();
        Activity room = waitInTheRoom(key, "Wes Guest");

        // The server call acts as the host; three seconds of looper time let the app notice that
        // the guest was admitted.
        LinkSteps.server().admitWaitingAs(host, key); // the host, on their phone, lets them in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MeetLinkSteps.assertInMeeting(shown, key, "Wes Guest");
        assertTrue("the waiting room closed", room.isFinishing());
    }

    @Test
    public void guestTheHostRemovesIsTurnedAway() {
        String host = SignInSteps.account("Ann", "secret-1");
        String key = MeetLinkSteps.startedMeeting(shown, host, "Open office", false, true).getMeetSessionKey();
        Activity room = waitInTheRoom(key, "Wes Guest");

        LinkSteps.server().refuseWaitingAs(host, key); // the host removes them from the waiting room
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The newest dialog is cast to AlertDialog, so the removal notice must be the last dialog
        // shown.
        AlertDialog told = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the guest is told", told != null && told.isShowing());
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignInSteps.idle();
        assertTrue("the waiting room closed", room.isFinishing());
        assertFalse("not in the meeting", MeetManager.isInMeet(key));
    }

    /** A waiting guest turns the phone: the waiting room stays, and the host still lets them in. */
    @Test
    public void guestWhoTurnsThePhoneKeepsWaiting() {
        String host = SignInSteps.account("Ann", "secret-1");
        String key = MeetLinkSteps.startedMeeting(shown, host, "Open office", false, true).getMeetSessionKey();
        // The controller is kept, not only the activity, so the configuration change can be driven
        // through it.
        org.robolectric.android.controller.ActivityController<WaitingRoomActivity> room = waitingRoom(key, "Wes Guest");

        // The +land qualifier adds landscape to the current configuration; configurationChange
        // then applies it, and room.get() afterwards returns the activity as it stands after the
        // change.
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        room.configurationChange(); // the phone turned
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The activity is added only after the change, so the one finished in @After is the
        // current one.
        shown.add(room.get());
        assertFalse("still waiting", room.get().isFinishing());
        View turned = room.get().getWindow().getDecorView(); // laid out here: the recreated window isn't attached in Robolectric
        // A width of 1280 and a height of 720 puts the wide side first, matching the landscape
        // turn.
        turned.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        turned.layout(0, 0, 1280, 720);
        SignInSteps.screenshot(turned, "i95-waiting-room-turned");
        LinkSteps.server().admitWaitingAs(host, key);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MeetLinkSteps.assertInMeeting(shown, key, "Wes Guest");
    }

    /** The host steps away; signed out, the guest opens the link, types a name and waits: the waiting room. */
    private Activity waitInTheRoom(String key, String name) {
        return waitingRoom(key, name).get();
    }

    /**
     * Steps away for the host, opens the link signed out, joins under the given name and builds
     * the started WaitingRoomActivity. It checks that after three seconds the guest is still
     * waiting and not in the meeting, then returns the controller so callers can drive
     * configuration changes.
     */
    private org.robolectric.android.controller.ActivityController<WaitingRoomActivity> waitingRoom(String key, String name) {
        MeetLinkSteps.hostStepsAway();
        Activity page = MeetLinkSteps.openLinkSignedOut(shown, key);
        ((EditText) page.findViewById(R.id.name_input)).setText(name);
        page.findViewById(R.id.btn_ok).performClick();
        SignInSteps.idle();
        Intent wait = MeetLinkSteps.awaitScreen();
        assertNotNull("a screen opened", wait);
        assertEquals(WaitingRoomActivity.class.getName(), wait.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<WaitingRoomActivity> room = Robolectric.buildActivity(WaitingRoomActivity.class, wait).setup();
        shown.add(room.get());
        // The wait gives the room time to act on anything queued, so finishing too early would
        // show up in the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("still waiting", room.get().isFinishing());
        assertFalse("not in the meeting yet", MeetManager.isInMeet(key));
        return room;
    }
}
