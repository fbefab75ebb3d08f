package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import app.client.SdkClient;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 12, job 7 (waiting room): a guest opens a waiting-room meeting's link and waits; in once the host lets them in, turned away if removed. */
@RunWith(RobolectricTestRunner.class)
public class JoinMeetWaitingRoomTest {
    private final List<Activity> shown = new ArrayList<>();

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void leaveMeeting() {
        MeetManager.getInstance().leaveMeet();
        SignInSteps.idle();
        for (Activity a : shown) {
            a.finish();
        }
        SignInSteps.idle();
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void guestWaitsUntilTheHostLetsThemIn() {
        String host = SignInSteps.account("Ann", "secret-1");
        String key = MeetLinkSteps.startedMeeting(shown, host, "Open office", false, true).getMeetSessionKey();
        Activity room = waitInTheRoom(key, "Wes Guest");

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
        AlertDialog told = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the guest is told", told != null && told.isShowing());
        told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignInSteps.idle();
        assertTrue("the waiting room closed", room.isFinishing());
        assertFalse("not in the meeting", MeetManager.isInMeet(key));
    }

    /** The host steps away; signed out, the guest opens the link, types a name and waits: the waiting room. */
    private Activity waitInTheRoom(String key, String name) {
        MeetLinkSteps.hostStepsAway();
        Activity page = MeetLinkSteps.openLinkSignedOut(shown, key);
        ((EditText) page.findViewById(R.id.name_input)).setText(name);
        page.findViewById(R.id.btn_ok).performClick();
        SignInSteps.idle();
        Intent wait = MeetLinkSteps.awaitScreen();
        assertNotNull("a screen opened", wait);
        assertEquals(WaitingRoomActivity.class.getName(), wait.getComponent().getClassName());
        Activity room = Robolectric.buildActivity(WaitingRoomActivity.class, wait).setup().get();
        shown.add(room);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("still waiting", room.isFinishing());
        assertFalse("not in the meeting yet", MeetManager.isInMeet(key));
        return room;
    }
}
