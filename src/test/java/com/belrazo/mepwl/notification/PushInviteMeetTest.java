/*
 * Checks that push data handled by FCMService posts a notification whose tap, through
 * MEPNotificationActivity, opens the right stacked screen. tapPush is the shared path: it sends
 * the bundle as a service start command for the signed-in user and takes the newest notification's
 * saved intent. It then runs the tap activity and builds the MXStackActivity that the tap starts.
 * The invite test has a second user invite the signed-in user to a group chat, and the meeting
 * test schedules a meeting and passes its session key, so both sign in before calling tapPush.
 */
package com.belrazo.mepwl.notification;

import com.belrazo.mepwl.integration.MeetLinkSteps;
import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import app.account.AccountProvider;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.notification.NotificationsListFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignedOut;
import com.belrazo.mepwl.fcm.FCMService;
import java.time.Duration;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push about an invitation opens it, a meeting's reminder push opens that meeting. */
@RunWith(RobolectricTestRunner.class)
public class PushInviteMeetTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** A push with these data keys reaches the signed-in user; its notification is tapped; returns the screen it opens. */
    private static Activity tapPush(Bundle data) {
        Context app = RuntimeEnvironment.getApplication();
        // Calls nextStarted until it returns null, so intents left over from signing in are not
        // mistaken for the one the tap starts.
        while (nextStarted() != null) { }
        Intent push = new Intent(app, FCMService.class).putExtras(data)
                .putExtra("user_id", AccountProvider.getInstance().getUserId());
        // Creating the service and calling startCommand with flags 0 and start id 1 delivers the
        // intent as if the service had been started with it.
        Robolectric.buildService(FCMService.class, push).create().startCommand(0, 1);
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // The last notification in the list is taken as the one this push posted; if none was
        // shown, get(-1) throws.
        Intent tap = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
        Activity tapped = Robolectric.buildActivity(MEPNotificationActivity.class, tap).setup().get();
        // Advancing the main looper clock by one second lets delayed work posted by the tap
        // activity run before its finishing state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(tapped.isFinishing());
        Intent opened = nextStarted();
        assertNotNull("a screen opened", opened);
        assertEquals(MXStackActivity.class.getName(), opened.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(MXStackActivity.class, opened).setup().get();
        // Idling after setup lets the screen's posted work fill its fragments before callers
        // inspect it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void invitePushOpensTheInvitation() {
        String me = ChatsetTestUtil.signUp("Ines", "Guest");
        ChatsetTestUtil.signUp("Hal", "Host");
        // System.nanoTime makes the chat name unique, so the invitation found on screen is this
        // test's.
        String chat = "Board review " + System.nanoTime();
        ChatsetTestUtil.invite(ChatsetTestUtil.createGroupChat(chat), me);
        // Clears the session the sign-ups left behind so signInToMainWindow can sign in as the
        // invited user, with the same password used for signUp accounts elsewhere here.
        SdkClient.getInstance().clearSession();
        signInToMainWindow(me, "Secret123!");

        Bundle data = new Bundle();
        // With this loc_key the tapped push is expected to open the notifications list showing the
        // chat named in message.
        data.putString("loc_key", "GIM");
        data.putString("title", "Hal Host");
        data.putString("message", "invited you to " + chat);
        Activity list = tapPush(data);

        assertTrue(((MXStackActivity) list).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof NotificationsListFragment));
        assertNotNull("the invitation is shown", HomeTestUtil.shown(list, chat));
    }

    @Test
    public void meetingReminderPushOpensTheMeeting() {
        signInToMainWindow(account("pushmeet", "secret12"), "secret12");
        String topic = "Quarterly sync " + System.nanoTime();
        // The start is 15 * 60 * 1000 = 900000 ms from now, matching the message text; the same
        // value goes into scheduled_start_time as a decimal string.
        long start = System.currentTimeMillis() + 15 * 60 * 1000L;
        UserBinder meet = MeetLinkSteps.scheduledMeeting(topic, start, false, false);

        Bundle data = new Bundle();
        data.putString("action_loc_key", "MRMA");
        // meet_id carries the meeting's session key, and the opened screen's meet_name must then
        // show this meeting's topic.
        data.putString("meet_id", meet.getMeetSessionKey());
        data.putString("scheduled_start_time", String.valueOf(start));
        data.putString("title", topic);
        data.putString("message", "starts in 15 minutes");
        Activity details = tapPush(data);

        assertEquals(topic, ((TextView) details.findViewById(R.id.meet_name)).getText().toString());
    }
}
