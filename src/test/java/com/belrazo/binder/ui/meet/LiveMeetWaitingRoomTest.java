package com.belrazo.binder.ui.meet;

import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static org.junit.Assert.assertNotNull;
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

/** Issue 12, job 7 (waiting room, host): in the meeting, the host sees a guest arrive in the waiting room and lets them in from the roster. */
@RunWith(RobolectricTestRunner.class)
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
    public void hostLetsTheWaitingGuestIn() {
        LocalSdkClient server = (LocalSdkClient) SdkClient.getInstance();
        String gus = SignInSteps.account("Gus", "secret-1");
        String key = MeetLinkSteps.startedMeeting(shown, SignInSteps.account("Hal", "secret-1"), "Office hours", false, true)
                .getMeetSessionKey();
        while (nextStarted() != null) { }
        Navigator.navigateToLiveMeet(RuntimeEnvironment.getApplication(), null);
        Activity meeting = Robolectric.buildActivity(LiveMeetActivity.class, nextStarted()).setup().get();
        shown.add(meeting);
        idle();
        server.waitAs(gus, key, "Gus Guest"); // Gus opened the meeting's link on his phone and waits
        assertThrows("Gus waits: not in yet", IllegalStateException.class, () -> server.joinMeetAs(gus, key));
        idle();
        RecyclerView list = meeting.findViewById(R.id.PARTICIPANT_LIST);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View accept = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (LiveMeetTest.texts(list.getChildAt(i)).contains("Gus Guest")) {
                accept = list.getChildAt(i).findViewById(R.id.btn_accept);
            }
        }
        assertNotNull("Gus waits in the roster: " + LiveMeetTest.texts(list), accept);
        accept.performClick();
        idle();

        server.joinMeetAs(gus, key); // let in: Gus's phone now joins
    }
}
