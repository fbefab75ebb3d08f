package com.belrazo.binder.ui.meet;

import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.integration.MeetLinkSteps;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 12 job 7 and issue 35 job 6 (waiting room, host): in the meeting, the host sees two guests waiting and lets each in from the roster. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LiveMeetWaitingRoomTest {
    private final List<Activity> shown = new ArrayList<>();

    @Rule
    public final LeavesMeeting leavesMeeting = new LeavesMeeting();

    @After
    public void closeScreens() {
        for (Activity a : shown) {
            a.finish();
        }
        idle();
    }

    @Test
    public void hostLetsBothWaitingGuestsIn() {
        LocalSdkClient server = (LocalSdkClient) SdkClient.getInstance();
        String gus = SignInSteps.account("Gus", "secret-1");
        String wes = SignInSteps.account("Wes", "secret-1");
        String key = MeetLinkSteps.startedMeeting(shown, SignInSteps.account("Hal", "secret-1"), "Office hours", false, true)
                .getMeetSessionKey();
        while (nextStarted() != null) { }
        Navigator.navigateToLiveMeet(RuntimeEnvironment.getApplication(), null);
        Activity meeting = Robolectric.buildActivity(LiveMeetActivity.class, nextStarted()).setup().get();
        shown.add(meeting);
        idle();
        server.waitAs(gus, key, "Gus Guest"); // Gus and Wes opened the meeting's link on their phones and wait
        server.waitAs(wes, key, "Wes Guest");
        assertThrows("Gus waits: not in yet", IllegalStateException.class, () -> server.joinMeetAs(gus, key));
        idle();
        SignInSteps.screenshot(meeting, "waiting-room-two-guests");
        accept(meeting, "Gus Guest").performClick();
        idle();
        accept(meeting, "Wes Guest").performClick();
        idle();

        server.joinMeetAs(gus, key); // let in: their phones now join
        server.joinMeetAs(wes, key);
    }

    /** The roster row of that waiting guest: its accept button. */
    private static View accept(Activity meeting, String guest) {
        RecyclerView list = meeting.findViewById(R.id.PARTICIPANT_LIST);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (LiveMeetTest.texts(list.getChildAt(i)).contains(guest)) {
                View accept = list.getChildAt(i).findViewById(R.id.btn_accept);
                assertTrue(guest + " shown waiting", accept != null && accept.isShown());
                return accept;
            }
        }
        throw new AssertionError(guest + " not in the roster: " + LiveMeetTest.texts(list));
    }
}
