/*
 * Three tests start an instant meeting from the Call now entry of a workspace's meetings page. The
 * host edits the topic, may invite people through the InviteActivity picker and taps create, and
 * the live screen is then started from the intent that liveStarted returns. For invitees,
 * answerRing signs in, delivers a push to FCMService, opens the notification it posted, checks the
 * ring screen and accepts it. The @After method leaves any meeting, so the MeetManager state
 * reached through getInstance does not carry over into the next test.
 */
package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Meet now from a workspace's meetings page (Tab meet -> add -> Call now): the
 * meet-now screen shows the topic and the invitees; the host types a topic, invites Ann and Bo and taps Start; the live
 * meeting opens for the host; Bo's invitation rings with that topic and host, and Bo answers it into the meeting.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StartMeetNowTest {

    @After
    public void leaveMeeting() {
        // Runs even when a test fails midway, ending any meeting it left open.
        MeetManager.getInstance().leaveMeet();
        MeetTestUtil.idle();
    }

    @Test
    public void meetNowFromWorkspaceOpensLiveMeeting() {
        String last = "Inv" + System.nanoTime(); // the picker lists every account the store holds
        MeetTestUtil.signUp("Ann", last);
        String bo = MeetTestUtil.signUp("Bo", last);
        // Pat is signed up last, and the main window is opened with no separate signInAs call.
        MeetTestUtil.signUp("Pat");
        FragmentActivity main = MeetTestUtil.openMainWindow();
        String name = "Kitchen " + System.nanoTime();
        Activity project = MeetTestUtil.openWorkspaceMeetings(main, name);

        MXStackActivity stack = MeetTestUtil.tapCallNow(project);
        assertNotNull("meet-now screen shown", MeetTestUtil.shown(stack, CallNowFragment.class));
        EditText topic = stack.findViewById(R.id.et_topic);
        assertTrue("topic shown", topic.isShown());
        // The default topic is built from the host's name before the host edits it.
        assertEquals("Default meet topic: Pat Host", topic.getText().toString());
        topic.setText("Quick sync");
        invite(stack, "Ann " + last, "Bo " + last);
        assertTrue("invitees shown", stack.findViewById(R.id.rv_invitees).isShown());
        assertTrue(ChatTestUtil.texts(stack.getWindow().getDecorView()).toString(),
                ChatTestUtil.texts(stack.getWindow().getDecorView()).contains("Bo " + last));
        SignInSteps.screenshot(stack, "meet-now");

        stack.findViewById(R.id.btn_create).performClick();
        // The live screen is whatever activity the create tap started, built from that intent.
        Activity meeting = MeetTestUtil.start(MeetTestUtil.liveStarted());
        assertFalse("live meeting screen stays open", meeting.isFinishing());
        SignInSteps.screenshot(meeting, "meet-now-live");

        // Read while the host is still in the meeting; answerRing sends it as the push's session
        // key and checks that Bo joins that same meeting.
        String key = MeetManager.getInstance().getMeetId();
        MeetManager.getInstance().leaveMeet(); // the host steps out; Bo opens the app on this phone
        MeetTestUtil.idle();

        // Bo is checked; Ann is invited but never answers.
        answerRing(bo, key, "Quick sync");
    }

    @Test
    public void meetNowWithOneInviteeCallsThem() {
        String last = "Inv" + System.nanoTime();
        String bo = MeetTestUtil.signUp("Bo", last);
        MeetTestUtil.signUp("Pat");
        FragmentActivity main = MeetTestUtil.openMainWindow();
        MXStackActivity stack = MeetTestUtil.tapCallNow(MeetTestUtil.openWorkspaceMeetings(main, "Porch " + System.nanoTime()));
        ((EditText) stack.findViewById(R.id.et_topic)).setText("Porch call");
        invite(stack, "Bo " + last);
        stack.findViewById(R.id.btn_create).performClick();
        Activity call = MeetTestUtil.start(MeetTestUtil.liveStarted());
        assertFalse("call screen stays open", call.isFinishing());
        SignInSteps.screenshot(call, "meet-now-one-invitee");
        String key = MeetManager.getInstance().getMeetId();
        MeetManager.getInstance().leaveMeet();
        MeetTestUtil.idle();
        answerRing(bo, key, "Porch call");
    }

    @Test
    public void meetNowWithRecordMeetingOnIsRecorded() {
        MeetTestUtil.signUp("Pat");
        FragmentActivity main = MeetTestUtil.openMainWindow();
        // Each round opens a new workspace, so every call starts from a fresh meetings page.
        for (int i = 1; i <= 2; i++) { // each call shows it is recorded
            String topic = "Taped call " + i + " " + System.nanoTime();
            MXStackActivity stack = MeetTestUtil.tapCallNow(MeetTestUtil.openWorkspaceMeetings(main, "Studio " + System.nanoTime()));
            ((EditText) stack.findViewById(R.id.et_topic)).setText(topic);
            android.widget.CompoundButton record = stack.findViewById(R.id.switch_recording);
            if (!record.isChecked()) { // the screen keeps the last call's choice
                com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(record);
            }
            assertTrue("switched on", record.isChecked());
            SignInSteps.screenshot(stack, "meet-now-record-on-" + i);
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(stack.findViewById(R.id.btn_create));
            Activity call = MeetTestUtil.start(MeetTestUtil.liveStarted());
            assertFalse("call screen stays open", call.isFinishing());
            // The server side is checked right after the call opens.
            assertTrue("the server keeps it recorded", MeetTestUtil.meet(topic).isRecordingEnabled());
            android.view.View recording = call.findViewById(R.id.recordIndicator);
            // The indicator may appear only after asynchronous work, so this waits for it before
            // asserting.
            MeetTestUtil.awaitMain(recording::isShown);
            assertTrue("the call shows it is recorded", recording.isShown());
            SignInSteps.screenshot(call, "meet-now-record-on-live-" + i);
            // Leaving each round means the next call starts with no meeting open.
            MeetManager.getInstance().leaveMeet();
            MeetTestUtil.idle();
        }
    }

    /** Taps Invite on the meet-now screen, taps these people in the picker and confirms. */
    private static void invite(MXStackActivity stack, String... names) {
        // invite clicks Invite, expects the next started intent to be InviteActivity, taps each
        // named row and confirms.
        stack.findViewById(R.id.btn_invite).performClick();
        MeetTestUtil.idle();
        Intent pick = MeetTestUtil.nextStarted();
        assertEquals(InviteActivity.class.getName(), pick.getComponent().getClassName());
        Activity picker = MeetTestUtil.start(pick);
        for (String name : names) {
            HomeTestUtil.tapRow(picker, name);
        }
        picker.findViewById(R.id.btn_invite_confirm).performClick();
        MeetTestUtil.idle();
        // The picker was built on its own, so its result code and data are handed to the stack
        // activity by hand, with the launch intent standing for the request.
        shadowOf(stack).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        MeetTestUtil.idle();
    }

    /**
     * The invitee opens the app on this phone and gets the meeting's invitation (the server's push), taps it: the ring
     * tells who calls and what; Accept joins the meeting.
     */
    private static void answerRing(String invitee, String key, String topic) {
        MeetTestUtil.signInAs(invitee);
        MeetTestUtil.openMainWindow();
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        // The push carries the host's meeting key and the user id of the invitee who has just
        // signed in, so it is addressed to this account.
        Intent push = new Intent(ctx, com.belrazo.mepwl.fcm.FCMService.class).putExtra("action_loc_key", "MIA")
                .putExtra("session_key", key).putExtra("user_id", app.account.AccountProvider.getInstance().getUserId())
                .putExtra("title", "Meeting invitation").putExtra("message", "Pat Host invites you to a meeting");
        // startCommand(0, 1) delivers the push intent to the service's onStartCommand with flags 0
        // and start id 1.
        Robolectric.buildService(com.belrazo.mepwl.fcm.FCMService.class, push).create().startCommand(0, 1);
        // The last notification in the list is taken as the one this push posted.
        java.util.List<android.app.Notification> shown = shadowOf(ctx.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
        Robolectric.buildActivity(com.belrazo.mepwl.notification.MEPNotificationActivity.class,
                shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent()).setup();
        // Advances the main looper by a second so delayed work from the notification screen runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Intent[] ringing = new Intent[1];
        // Polls until the ring screen's intent is started, keeping it in the one-slot array.
        MeetTestUtil.awaitMain(() -> (ringing[0] = MeetTestUtil.nextStarted()) != null);
        Activity ring = MeetTestUtil.start(ringing[0]);
        java.util.List<String> rings = ChatTestUtil.texts(ring.getWindow().getDecorView());
        assertTrue(rings.toString(), rings.containsAll(java.util.Arrays.asList(topic, "Hosted by: Pat Host")));
        // The topic's first letter keeps screenshot names apart: "Q" for Quick sync, "P" for Porch
        // call.
        SignInSteps.screenshot(ring, "meet-now-invitee-ring-" + topic.charAt(0));
        ring.findViewById(R.id.call_accept).performClick();
        Activity joined = MeetTestUtil.start(MeetTestUtil.liveStarted());
        // isInMeet(key) proves the invitee joined the meeting the host started, not a new one.
        assertTrue("in the meeting", MeetManager.isInMeet(key));
        SignInSteps.screenshot(joined, "meet-now-invitee-joined-" + topic.charAt(0));
    }
}
