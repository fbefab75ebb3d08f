package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;
import com.belrazo.mepwl.R;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 12: the rules the meeting jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MeetRulesTest {

    @Before
    public void signIn() {
        MeetTestUtil.signUp("Pat");
    }

    @Test
    public void endBeforeStartIsNotScheduled() {
        SchedulerFragment page = MeetTestUtil.openScheduler(MeetTestUtil.openMainWindow());
        String topic = "Too short " + System.nanoTime();
        ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        MeetTestUtil.pickDateTime(page, R.id.start_date_layout, start);
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.HOUR_OF_DAY, 9);
        MeetTestUtil.pickDateTime(page, R.id.end_date_layout, end);
        String endShown = ((TextView) page.requireView().findViewById(R.id.end_time_text)).getText().toString();
        assertTrue("end shown as picked: " + endShown, endShown.contains("9:00"));

        MeetTestUtil.tapSchedule(page);

        assertFalse("not scheduled", MeetTestUtil.myMeetTopics().contains(topic));
        assertFalse("scheduling screen stays open", page.requireActivity().isFinishing());

        // the same meeting with its end after the start is scheduled
        end.set(Calendar.HOUR_OF_DAY, 11);
        MeetTestUtil.pickDateTime(page, R.id.end_date_layout, end);
        MeetTestUtil.tapSchedule(page);
        assertTrue("scheduled once the end follows the start", MeetTestUtil.myMeetTopics().contains(topic));
    }
}
