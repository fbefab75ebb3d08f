/*
 * Robolectric tests that drive the scheduler and a workspace's meetings page through their views,
 * then check both the meeting the server reports and the screens opened from it. Each test signs
 * up and signs in a fresh account, fills in the scheduler, taps schedule, drains the started
 * intents and waits until the topic shows up among the account's meetings before it asserts. The
 * month-view test reaches the framework's hidden SimpleMonthView with reflection: tapDay pages to
 * the right month using find and call, then dispatches a raw touch on the day's cell. Topics carry
 * System.nanoTime so each run's meetings differ from those left in the store by earlier runs.
 */
package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import app.model2.UserBinder;
import com.belrazo.mepwl.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A password meeting scheduled from a workspace's meetings page; its details show the password. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ScheduleMeetTest {

    @Test
    public void passwordPickedInSecurityOptionsIsScheduled() {
        // signUp returns the account that signInAs takes, and signInAs returns the main window
        // that the later steps start from.
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        SchedulerFragment page = MeetTestUtil.openScheduler(main);
        // The status label must already reflect the password choice before anything is scheduled.
        MeetTestUtil.pickSecurity(page, R.id.security_password);
        assertEquals("Password required",
                ((android.widget.TextView) page.requireView().findViewById(R.id.tv_security_status)).getText().toString());

        String topic = "Locked " + System.nanoTime();
        ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
        MeetTestUtil.tapSchedule(page);
        // The empty loop pulls started intents until none is left, so the next intent a later step
        // reads is one that step caused.
        while (MeetTestUtil.nextStarted() != null) { }
        // Scheduling completes asynchronously, so this waits until the topic is among the
        // account's meetings.
        MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
        UserBinder meet = MeetTestUtil.meet(topic);
        assertTrue("password meeting", meet.isPasswordProtected());
        android.app.Activity details = MeetTestUtil.openFromCalendar(main, topic);
        com.belrazo.mepwl.SignInSteps.screenshot(details, "meet-password-details");
        // The expected text embeds the password that the meeting itself reports, so the check
        // holds for whatever password it was given.
        assertEquals("Meet password: " + meet.getPassword(),
                ((android.widget.TextView) details.findViewById(R.id.host_text)).getText().toString());
    }

    @Test
    public void recordMeetingSwitchedOnIsKeptForEachMeeting() {
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        // Each round taps the switch once and expects it on, so the scheduler must open with
        // recording off for the second meeting too; a tap on a switch left on would turn it off.
        for (int i = 1; i <= 2; i++) {
            String topic = "Recorded " + i + " " + System.nanoTime();
            SchedulerFragment page = MeetTestUtil.openScheduler(main);
            android.widget.CompoundButton record = page.requireView().findViewById(R.id.switch_record);
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(record);
            assertTrue("switched on", record.isChecked());
            ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
            MeetTestUtil.tapSchedule(page);
            while (MeetTestUtil.nextStarted() != null) { }
            MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
            assertTrue("the server keeps it recorded", MeetTestUtil.meet(topic).isRecordingEnabled());

            // openFromCalendar gives the meeting's details screen, and openEditor goes from there
            // to its editor.
            android.app.Activity editor = MeetTestUtil.openEditor(MeetTestUtil.openFromCalendar(main, topic));
            android.widget.CompoundButton shown = editor.findViewById(R.id.switch_record);
            assertTrue("Record meeting shown", shown.isShown());
            assertTrue("the editor shows it on", shown.isChecked());
            com.belrazo.mepwl.SignInSteps.screenshot(editor, "meet-recorded-editor-" + i);
            // Returning to the main window lets the next round's openScheduler start from the same
            // place.
            MeetTestUtil.backTo(main);
        }
    }

    /** A workspace's meetings tab, moved to two other days from its month view, shows each day's meeting. */
    @Test
    public void workspaceMeetingsTabMovedToOtherDaysShowsTheirMeetings() {
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        android.app.Activity project = MeetTestUtil.openWorkspaceMeetings(main, "Garden " + System.nanoTime());
        String[] topics = {"Garden day " + System.nanoTime(), "Garden day " + System.nanoTime()};
        java.util.Calendar[] days = new java.util.Calendar[2];
        for (int i = 0; i < 2; i++) { // a meeting on each of two other days: add -> Schedule, its topic and start
            days[i] = java.util.Calendar.getInstance();
            // Here i = 0 gives a day two days ahead and i = 1 gives five days ahead, both at
            // 10:00, so today's list stays empty for the placeholder check below.
            days[i].add(java.util.Calendar.DATE, 2 + 3 * i);
            days[i].set(java.util.Calendar.HOUR_OF_DAY, 10);
            days[i].set(java.util.Calendar.MINUTE, 0);
            project.findViewById(R.id.btn_add_meet).performClick();
            MeetTestUtil.idle();
            com.belrazo.mepsdk.timeline.HomeTestUtil.choosePopupItem(0); // Schedule
            android.content.Intent[] opened = new android.content.Intent[1];
            // A one-slot array lets the lambda keep the intent it polled, since a lambda cannot
            // assign a local variable.
            MeetTestUtil.awaitMain(() -> (opened[0] = MeetTestUtil.nextStarted()) != null);
            // The polled intent is launched as a stack activity, and the SchedulerFragment it
            // shows is the page that gets filled in.
            SchedulerFragment page = MeetTestUtil.shown((com.belrazo.binder.ui.common.MXStackActivity) MeetTestUtil.start(opened[0]),
                    SchedulerFragment.class);
            ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topics[i]);
            MeetTestUtil.pickDateTime(page, R.id.start_date_layout, days[i]);
            MeetTestUtil.tapSchedule(page);
            while (MeetTestUtil.nextStarted() != null) { }
            // An effectively final copy of the topic for the lambda.
            String topic = topics[i];
            MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
        }
        android.widget.ImageView none = project.findViewById(R.id.empty_icon); // today has none: the placeholder
        assertTrue("the no-meetings art shown", none.isShown() && none.getDrawable() != null);
        com.belrazo.mepwl.SignInSteps.screenshot(project, "meet-workspace-today");
        android.view.ViewGroup picker = project.findViewById(R.id.date_picker);
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(picker.getChildAt(0)); // the date header: the month view
        MeetTestUtil.idle();
        com.belrazo.mepwl.SignInSteps.screenshot(project, "meet-workspace-month");
        androidx.recyclerview.widget.RecyclerView list = project.findViewById(R.id.meet_list);
        for (int i = 0; i < 2; i++) {
            tapDay(picker, days[i]);
            // An effectively final copy of i, because the lambda cannot capture the loop variable.
            int shown = i;
            MeetTestUtil.awaitMain(() -> com.belrazo.binder.ui.chat.ChatTestUtil.texts(list).contains(topics[shown]));
            list.scrollToPosition(list.getAdapter().getItemCount() - 1); // the user scrolls down to the day's meetings
            MeetTestUtil.idle();
            java.util.List<String> texts = com.belrazo.binder.ui.chat.ChatTestUtil.texts(list);
            // The other day's topic must be absent: topics[1 - i] is topics[1] when i is 0 and
            // topics[0] when i is 1.
            assertTrue("that day's meeting: " + texts, texts.contains(topics[i]) && !texts.contains(topics[1 - i]));
            com.belrazo.mepwl.SignInSteps.screenshot(project, "meet-workspace-day-" + i);
        }
    }

    /** Taps that day in the month view (first its next-month arrow while an earlier month shows). */
    private static void tapDay(android.view.ViewGroup picker, java.util.Calendar day) {
        // The month name in the default locale, matched against the month view's label text.
        String month = day.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, java.util.Locale.getDefault());
        android.view.View[] shown = new android.view.View[1];
        // The condition searches the picker for a partly visible SimpleMonthView whose label holds
        // both the month and the year; shown[0] is set before each label check, so when find
        // stops, shown[0] is the matching view.
        for (int tries = 0; !find(picker, v -> v.getClass().getSimpleName().equals("SimpleMonthView") && v.getLocalVisibleRect(new android.graphics.Rect())
                && String.valueOf(call(shown[0] = v, "getMonthYearLabel")).contains(month)
                && String.valueOf(call(v, "getMonthYearLabel")).contains(String.valueOf(day.get(java.util.Calendar.YEAR)))); tries++) {
            // The test fails if the month still isn't shown after two arrow taps.
            assertTrue("its month reached", tries < 2);
            android.view.View[] next = new android.view.View[1]; // the arrows: the next month's is the right one
            // This predicate never matches, because the assigned value is non-null, so find visits
            // every view and next[0] ends up as the visible ImageButton with the largest left
            // edge.
            find(picker, v -> v instanceof android.widget.ImageButton && v.isShown() && (next[0] = next[0] == null
                    || next[0].getLeft() < v.getLeft() ? v : next[0]) == null);
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(next[0]);
            MeetTestUtil.idle();
        }
        android.graphics.Rect cell = new android.graphics.Rect();
        // getBoundsForDay fills cell with the day's rectangle in the month view's own coordinates;
        // the int day is boxed here and unboxed by invoke.
        call(shown[0], "getBoundsForDay", day.get(java.util.Calendar.DAY_OF_MONTH), cell);
        int[] at = new int[2];
        // The view's window position, added to the cell centre, gives the touch point dispatched
        // from the root view.
        shown[0].getLocationInWindow(at);
        android.view.View root = shown[0].getRootView();
        long now = android.os.SystemClock.uptimeMillis();
        // A down event and an up event at the same point, 50 ms apart, go through the normal view
        // hierarchy as one tap.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, at[0] + cell.exactCenterX(), at[1] + cell.exactCenterY(), 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, at[0] + cell.exactCenterX(), at[1] + cell.exactCenterY(), 0));
        MeetTestUtil.idle();
    }

    private static boolean find(android.view.View v, java.util.function.Predicate<android.view.View> which) {
        // A depth-first search that stops at the first view the predicate accepts and reports
        // whether any view in the subtree matched.
        boolean found = which.test(v);
        for (int i = 0; !found && v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            found = find(((android.view.ViewGroup) v).getChildAt(i), which);
        }
        return found;
    }

    /** The framework month view's own method (SimpleMonthView is hidden from the SDK). */
    private static Object call(Object on, String name, Object... args) {
        // getMethods lists public methods, inherited ones included; the first with a matching name
        // and argument count is invoked, and overloads with the same count are not told apart.
        for (java.lang.reflect.Method m : on.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(on, args);
                } catch (ReflectiveOperationException e) {
                    // A failed reflective call becomes a test failure instead of a checked
                    // exception.
                    throw new AssertionError(e);
                }
            }
        }
        // Reached only when no public method has that name and argument count.
        throw new AssertionError("no " + name);
    }
}
