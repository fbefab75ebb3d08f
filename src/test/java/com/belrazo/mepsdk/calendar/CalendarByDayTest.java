/*
 * Robolectric tests of the calendar tab in the main window. Each test signs up an account, signs
 * in, gets a meeting scheduled, selects the bottom-navigation item whose id is 2, and then reads
 * the calendar's RecyclerView. The first test finds the meeting's row through the ScheduleAdapter
 * and checks the row's day and text. The second test schedules the meeting only after the list is
 * shown, then drives a pull-down gesture with raw touch events on the decor view. It forces the
 * refresh spinner's animation to its end before looking for the meeting again. Topics carry a
 * System.nanoTime() suffix so each test matches only its own meeting.
 */
package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import android.view.View;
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

/** My calendar tab lists a meeting scheduled from a workspace's meetings page under its day. */
@RunWith(RobolectricTestRunner.class)
public class CalendarByDayTest {

    /**
     * Runs before each test in the class, so neither test starts inside a session left by an
     * earlier one.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void scheduledMeetingShowsUnderItsDay() {
        String email = SignInSteps.account("Cal", "secret-1");
        FragmentActivity main = SignInSteps.signInToMainWindow(email, "secret-1");
        // The nanoTime suffix keeps the topic unique, so the topic match in the loop below cannot
        // hit another test's meeting.
        String topic = "Retro " + System.nanoTime();
        agenda.MeetTestUtil.scheduleFromWorkspace(main, topic);
        // The start time is read back from the stored meeting rather than chosen here, so the day
        // check compares against what the schedule step actually stored.
        long start = agenda.MeetTestUtil.meet(topic).getScheduledStartTime();

        ((BottomNavigationView) main.findViewById(R.id.signin_main_tabs)).setSelectedItemId(2);
        SignInSteps.idle();
        // The calendar fragment is found by using its class name as the tag.
        Fragment calendar = main.getSupportFragmentManager().findFragmentByTag(CalendarFragment.class.getName());
        RecyclerView list = calendar.requireView().findViewById(R.id.recyclerView);
        // Measuring and laying out at 1080 by 4000 pixels gives the list a tall viewport to bind
        // rows into, so findViewHolderForAdapterPosition below can return a holder for the matched
        // position instead of null.
        list.measure(1080, 4000);
        list.layout(0, 0, 1080, 4000);

        ScheduleAdapter adapter = (ScheduleAdapter) list.getAdapter();
        // Walks the adapter's items rather than the child views, so the match does not depend on
        // which rows are attached; a slot whose getBinder() is null is skipped before its topic is
        // read.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            MeetSlot slot = adapter.getItem(i);
            if (slot.getBinder() != null && topic.equals(slot.getBinder().getTopic())) {
                // Both times pass through the same DateUtils2.formatDate, so they are compared
                // only as far as that formatter renders them.
                assertEquals("its day", app.util2.DateUtils2.formatDate(start),
                        app.util2.DateUtils2.formatDate(slot.getDate().getTime()));
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                assertTrue("row shows the topic", ChatTestUtil.texts(row.itemView).contains(topic));
                // Returning on the first match ends the test; leaving the loop means no slot had
                // the topic, and the error then reports how many rows were searched.
                return;
            }
        }
        throw new AssertionError("not in the calendar (" + adapter.getItemCount() + " rows)");
    }

    /** A pull down on the lower part of the calendar's list reloads it (a meeting scheduled meanwhile shows). */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void listPulledOnItsLowerPartReloads() {
        FragmentActivity main = SignInSteps.signInToMainWindow(SignInSteps.account("Pull", "secret-1"), "secret-1");
        ((BottomNavigationView) main.findViewById(R.id.signin_main_tabs)).setSelectedItemId(2);
        SignInSteps.idle();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        String topic = "Pulled " + System.nanoTime(); // scheduled on another device while the calendar is shown
        // The meeting is made after the calendar has already loaded, so it can appear in the list
        // only through a reload.
        com.belrazo.mepwl.integration.MeetLinkSteps.scheduledMeeting(topic, System.currentTimeMillis(), false, false);
        // Sets the baseline: before the pull, no text in the list equals the topic.
        assertTrue("not shown yet", ChatTestUtil.texts(list).stream().noneMatch(topic::equals));

        // getLocationInWindow gives the list's top-left corner in window coordinates, which is
        // what the decor view's dispatchTouchEvent takes; x is the list's horizontal middle and y
        // is 70% of the way down, so a list at (0, 200) that is 720 wide and 1000 high gives (360,
        // 900).
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f, y = at[1] + list.getHeight() * 0.7f; // the list's lower part
        View screen = main.getWindow().getDecorView();
        // Every event of the gesture shares t as its downTime, while each event carries its own
        // eventTime.
        long t = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 20 ms apart and 60 px further down each time, reach y + 600 at t + 200; the
        // UP follows 20 ms later at the same point.
        for (int i = 1; i <= 10; i++) {
            screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, y + 60 * i, 0));
        }
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x, y + 600, 0));
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pulled = main.findViewById(R.id.swipeRefreshLayout);
        // isRefreshing being true shows that the swipe passed SwipeRefreshLayout's trigger
        // distance.
        assertTrue("refreshing", pulled.isRefreshing());
        for (int i = 0; i < pulled.getChildCount(); i++) { // its spinner's move into place, ended on the next frame drawn
            android.view.animation.Animation spin = pulled.getChildAt(i).getAnimation();
            if (spin != null) {
                // Backdating the start by one millisecond more than the duration puts the
                // animation past its end at the current drawing time; for example, a 200 ms
                // animation at drawing time 5000 gets start 4799.
                spin.setStartTime(screen.getDrawingTime() - spin.getDuration() - 1);
            }
        }
        // A bitmap the size of the decor view gives draw() a canvas to render onto, and view
        // animations advance only when they are drawn.
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888));
        screen.draw(frame);
        screen.draw(frame); // (an animation ends on the frame after its last)
        SignInSteps.idle();
        assertTrue("reloaded: " + ChatTestUtil.texts(list), ChatTestUtil.texts(list).contains(topic));
        // The screenshot is taken after the assertion, so it is saved only when the reload was
        // seen.
        SignInSteps.screenshot(main, "calendar-pulled");
    }
}
