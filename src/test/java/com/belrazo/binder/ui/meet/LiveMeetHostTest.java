package com.belrazo.binder.ui.meet;

import static com.belrazo.mepwl.SignInSteps.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 12, job 8: the host of a live meeting makes another participant host from that one's roster row. */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetHostTest {

    @Rule
    public final LeavesMeeting leavesMeeting = new LeavesMeeting();

    @Test
    public void hostMakesAnotherParticipantHost() {
        String bo = SignInSteps.account("Bo", "secret-1");
        Activity main = SignInSteps.signInToMainWindow(SignInSteps.account("Rae", "secret-1"), "secret-1");
        Intent live = LiveMeetTest.meetNow(main, bo);
        // Bo's phone joins the meeting that has just started
        ((LocalSdkClient) SdkClient.getInstance()).joinMeetAs(bo, MeetManager.getInstance().getMeetId());
        idle();
        Activity meeting = Robolectric.buildActivity(LiveMeetActivity.class, live).setup().get();
        idle();
        RecyclerView list = meeting.findViewById(R.id.PARTICIPANT_LIST);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        int boRow = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (LiveMeetTest.texts(list.getChildAt(i)).toString().contains("Pat Bo")) {
                boRow = list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        assertTrue(LiveMeetTest.texts(list).toString(), boRow >= 0);

        LiveMeetTest.choose(meeting, LiveMeetTest.rowMenu(meeting, list, boRow), "Make host");
        assertFalse("Bo is host: no more make host", LiveMeetTest.titles(LiveMeetTest.rowMenu(meeting, list, boRow)).contains("Make host"));
        assertFalse("I am no longer host", MeetManager.getInstance().getMyRoster().isHost());
    }
}
