/*
 * Has a host schedule a meeting with a second account invited. Then, signed in as that account, it
 * feeds an invitation push to FCMService, taps the notification this produces and opens the ring
 * screen that the tap starts. ringOfInvitation does all of this, checks the ring screen's texts
 * and stores topic and key in fields. One test accepts and expects LiveMeetActivity to open in
 * that meeting; the other declines and expects the ring screen to finish with nothing started. The
 * session is cleared before each test, and after each test the meeting is left and the session
 * cleared again.
 */
package com.belrazo.binder.ui.meet.ring;

import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import app.account.AccountProvider;
import app.client.SdkClient;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.fcm.FCMService;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A meeting invitation rings (it shows who calls and what); the invitee answers it (and is in the meeting) or declines it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MeetRingTest {
    /**
     * Set by ringOfInvitation; key is the scheduled meeting's session key, which
     * MeetManager.isInMeet is checked against.
     */
    private String topic;
    private String key;

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void leaveMeeting() {
        MeetManager.getInstance().leaveMeet();
        idle();
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void answeredRingJoinsTheMeeting() {
        Activity ring = ringOfInvitation();

        ring.findViewById(R.id.call_accept).performClick();
        idle();
        // Robolectric records started activities without launching them, so the test reads the
        // recorded intent and builds the meeting screen itself.
        Intent live = nextStarted();
        assertNotNull("a screen opened", live);
        assertEquals(LiveMeetActivity.class.getName(), live.getComponent().getClassName());
        Activity meeting = Robolectric.buildActivity(LiveMeetActivity.class, live).setup().get();
        idle();
        assertFalse("meeting screen stays", meeting.isFinishing());
        assertTrue("in that meeting", MeetManager.isInMeet(key));
    }

    @Test
    public void declinedRingClosesWithoutJoining() {
        Activity ring = ringOfInvitation();

        ring.findViewById(R.id.call_decline).performClick();
        idle();
        assertTrue("ring screen closed", ring.isFinishing());
        assertNull("nothing else opened", nextStarted());
        assertFalse("not in the meeting", MeetManager.isInMeet(key));
    }

    /**
     * A host schedules a meeting from a workspace's meetings page and picks a second user on the scheduler; that user,
     * signed in, gets the meeting's invitation push (push delivery is a stand-in), taps it and sees the ring screen.
     */
    private Activity ringOfInvitation() {
        // Modulo 10000 keeps the suffix to at most four digits; for example, a nanoTime ending in
        // 12345678 gives 5678, so the name usually differs between runs.
        String gia = "Gia" + System.nanoTime() % 10000; // the scheduler's picker lists every account the store holds
        String guest = SignInSteps.account(gia, "secret-1");
        Activity main = SignInSteps.signInToMainWindow(SignInSteps.account("Hugo", "secret-1"), "secret-1");
        topic = "Ring " + System.nanoTime();
        agenda.MeetTestUtil.scheduleFromWorkspace(main, topic, "Pat " + gia);
        key = agenda.MeetTestUtil.meet(topic).getMeetSessionKey();
        // The host signs out before the guest signs in, so the push below is handled under the
        // guest's account, whose user id goes into the push.
        SdkClient.getInstance().clearSession();

        SignInSteps.signInToMainWindow(guest, "secret-1");
        // Drains the intents started while signing in, so the ring screen's intent is the next one
        // read.
        while (nextStarted() != null) { }
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, FCMService.class).putExtra("action_loc_key", "MIA")
                .putExtra("session_key", key).putExtra("user_id", AccountProvider.getInstance().getUserId())
                .putExtra("title", topic).putExtra("message", "Hugo invites you to a meeting");
        // create followed by startCommand runs the service's start path with the push extras in
        // its intent, as a delivered push would; exactly one notification is expected.
        Robolectric.buildService(FCMService.class, push).create().startCommand(0, 1);
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        // getSavedIntent reads the intent held inside the notification's PendingIntent, and
        // building MEPNotificationActivity with it acts as the user's tap on the notification.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(MEPNotificationActivity.class, tap).setup();
        // Advances the main looper by one second instead of only idling, so work posted with a
        // delay of up to one second also runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent ringing = nextStarted();
        assertNotNull("ring screen started", ringing);
        assertEquals(MeetRingActivity.class.getName(), ringing.getComponent().getClassName());
        Activity ring = Robolectric.buildActivity(MeetRingActivity.class, ringing).setup().get();
        idle();
        assertFalse("ring screen stays", ring.isFinishing());
        assertEquals(android.view.View.VISIBLE, ring.findViewById(R.id.call_accept).getVisibility());
        assertEquals("who calls", "Hosted by: Pat Hugo", text(ring, R.id.call_host_name));
        assertEquals("what", topic, text(ring, R.id.call_topic));
        assertEquals("whom", "Pat " + gia, text(ring, R.id.call_user_name));
        SignInSteps.screenshot(ring, "ring");
        return ring;
    }

    private static String text(Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }
}
