package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import contact.MeetSlot;
import agenda.ScheduleAdapter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 12, job 4: my calendar tab lists a meeting scheduled from a workspace's meetings page under its day. */
@RunWith(RobolectricTestRunner.class)
public class CalendarByDayTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void scheduledMeetingShowsUnderItsDay() {
        String email = SignInSteps.account("Cal", "secret-1");
        FragmentActivity main = SignInSteps.signInToMainWindow(email, "secret-1");
        String topic = "Retro " + System.nanoTime();
        agenda.MeetTestUtil.scheduleFromWorkspace(main, topic);
        long start = agenda.MeetTestUtil.meet(topic).getScheduledStartTime();

        ((BottomNavigationView) main.findViewById(R.id.signin_main_tabs)).setSelectedItemId(2);
        SignInSteps.idle();
        Fragment calendar = main.getSupportFragmentManager().findFragmentByTag(CalendarFragment.class.getName());
        RecyclerView list = calendar.requireView().findViewById(R.id.recyclerView);
        list.measure(1080, 4000);
        list.layout(0, 0, 1080, 4000);

        ScheduleAdapter adapter = (ScheduleAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            MeetSlot slot = adapter.getItem(i);
            if (slot.getBinder() != null && topic.equals(slot.getBinder().getTopic())) {
                assertEquals("its day", app.util2.DateUtils2.formatDate(start),
                        app.util2.DateUtils2.formatDate(slot.getDate().getTime()));
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                assertTrue("row shows the topic", ChatTestUtil.texts(row.itemView).contains(topic));
                return;
            }
        }
        throw new AssertionError("not in the calendar (" + adapter.getItemCount() + " rows)");
    }
}
