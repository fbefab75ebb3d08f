/*
 * Robolectric tests for editing meetings through the editor reached from a calendar row and the
 * details screen, plus the helpers that they and DeleteMeetTest share. Each test builds its
 * meetings through the screens, changes them, and checks the result both on the server side
 * (through myMeetTopics, meet or startDays) and in the calendar (through rowOn). rowOn drags the
 * calendar's day strip one cell per gesture until the wanted day leads, then matches a visible row
 * by topic and by its day. withText and dialog find a view by its text and the occurrence dialog
 * by its tag. openRow and answer share the static opened intent, so each answer has to follow the
 * openRow whose screen it reports.
 */
package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import app.call.util.TimeZoneUtil;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.belrazo.mepwl.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Edit a meeting and set its reminder, from its details page; a meeting in another zone. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class EditMeetTest {

    @Test
    public void renamedMeetingIsSavedAndEditorCloses() {
        String topic = "Plan " + System.nanoTime();
        // scheduledAndOpened also sets main, which the calendar check at the end needs.
        Activity editor = scheduledAndOpened(topic);
        EditText name = editor.findViewById(R.id.meet_name);
        // The editor has to open showing the scheduled topic before the topic is changed.
        assertEquals(topic, name.getText().toString());

        name.setText("Renamed " + topic);
        MeetTestUtil.tapSave(editor);

        // The server's topics are checked first, then that saving closed the editor.
        assertTrue("saved: " + MeetTestUtil.myMeetTopics(), MeetTestUtil.myMeetTopics().contains("Renamed " + topic));
        assertTrue("editor closed", editor.isFinishing());
        MeetTestUtil.backTo(main);
        assertNotNull("renamed in the calendar", MeetTestUtil.calendarRow(main, "Renamed " + topic));
        com.belrazo.mepwl.SignInSteps.screenshot(main, "meet-renamed-calendar");
    }

    @Test
    public void inviteesAddedInTheEditorAreInvited() {
        String last = "Inv" + System.nanoTime(); // the invitee picker lists every account the store holds
        // Both invitees share a last name unique to this run, so picker rows named by first and
        // last name match only them.
        String[] invitees = {MeetTestUtil.signUp("Ann", last), MeetTestUtil.signUp("Bo", last)};
        String topic = "Added " + System.nanoTime();
        Activity editor = scheduledAndOpened(topic);
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(editor.findViewById(R.id.btn_invite));
        Intent pick = MeetTestUtil.nextStarted();
        assertNotNull("picker started", pick);
        Activity picker = MeetTestUtil.start(pick);
        com.belrazo.mepsdk.timeline.HomeTestUtil.tapRow(picker, "Ann " + last);
        com.belrazo.mepsdk.timeline.HomeTestUtil.tapRow(picker, "Bo " + last);
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(picker.findViewById(R.id.btn_invite_confirm));
        MeetTestUtil.idle();
        // Robolectric does not deliver activity results by itself, so the picker's result is
        // handed to the editor as the reply to the intent that started the picker.
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        MeetTestUtil.idle();
        // Rows are matched by prefix, so any text after the name in a row does not matter.
        List<String> listed = ChatTestUtil.texts(editor.findViewById(R.id.member_list));
        assertTrue("both listed: " + listed, listed.stream().anyMatch(t -> t.startsWith("Ann " + last))
                && listed.stream().anyMatch(t -> t.startsWith("Bo " + last)));
        app.protocol.Request invite = new app.protocol.Request("MEET_INVITE"); // the host's other device invites Ann meanwhile
        invite.setRequestId(java.util.UUID.randomUUID().toString());
        invite.setObjectId(MeetTestUtil.meet(topic).getBoardId());
        // The first invitee's sign-up value is sent as the email, so the push concerns someone
        // already picked in the editor.
        invite.addDataItem("emails", java.util.Collections.singletonList(invitees[0]));
        app.client.SdkClient.getInstance().sendRequest(invite, null);
        MeetTestUtil.idle();
        List<String> relisted = ChatTestUtil.texts(editor.findViewById(R.id.member_list));
        // The pushed invite must not add a second row for an invitee who is already listed;
        // exactly one row may start with that name.
        assertEquals("Ann listed once: " + relisted, 1, relisted.stream().filter(t -> t.startsWith("Ann " + last)).count());
        com.belrazo.mepwl.SignInSteps.screenshot(editor, "meet-editor-invitee-joined");
        MeetTestUtil.tapSave(editor);
        MeetTestUtil.awaitMain(editor::isFinishing);
        assertTrue("editor closed", editor.isFinishing());

        // Each invitee signs in and waits for the topic to reach their own meetings before their
        // calendar is checked.
        for (String invitee : invitees) {
            FragmentActivity home = MeetTestUtil.signInAs(invitee);
            MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
            assertNotNull("in the invitee's calendar", MeetTestUtil.calendarRow(home, topic));
            com.belrazo.mepwl.SignInSteps.screenshot(home, "meet-editor-invitee-" + invitee.charAt(0));
        }
    }

    @Test
    public void weeklyMeetingShowsOnEachOfItsDaysAndOneOccurrenceIsEdited() {
        String last = "Inv" + System.nanoTime(); // two invitees keep the day edited on its own
        String[] invitees = {MeetTestUtil.signUp("Ann", last), MeetTestUtil.signUp("Bo", last)};
        main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        SchedulerFragment page = MeetTestUtil.openScheduler(main);
        java.util.Calendar start = java.util.Calendar.getInstance(); // the last day of tomorrow's month: the next ones fall in the month after
        start.add(java.util.Calendar.DATE, 1);
        // Example: if tomorrow is the 11th of a 30-day month, start is the 30th at 10:00, and the
        // later occurrences fall on the 7th, 14th and 21st of the next month.
        start.set(java.util.Calendar.DAY_OF_MONTH, start.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
        start.set(java.util.Calendar.HOUR_OF_DAY, 10);
        start.set(java.util.Calendar.MINUTE, 0);
        MeetTestUtil.pickDateTime(page, R.id.start_date_layout, start);
        Activity repeat = openRow(page, R.id.repeat_layout); // Repeat -> Weekly
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(repeat.findViewById(R.id.repeat_weekly));
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(repeat.findViewById(R.id.repeat_done));
        answer(page, repeat);
        java.util.Calendar end = (java.util.Calendar) start.clone();
        end.add(java.util.Calendar.DATE, 21); // ending three weeks later
        Activity ends = openRow(page, R.id.repeat_end_layout);
        // The end date is set on the picker by year, month and day; Calendar months are
        // zero-based, which is what DatePicker.updateDate expects.
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(ends.findViewById(R.id.repeat_end_on_date));
        ((android.widget.DatePicker) ends.findViewById(R.id.repeat_end_date)).updateDate(end.get(java.util.Calendar.YEAR),
                end.get(java.util.Calendar.MONTH), end.get(java.util.Calendar.DAY_OF_MONTH));
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(ends.findViewById(R.id.repeat_end_done));
        // The end screen's result reaches the scheduler through answer, which uses the intent that
        // openRow stored for that screen.
        answer(page, ends);
        String topic = "Weekly " + System.nanoTime();
        ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
        MeetTestUtil.pickInvitees(page, "Ann " + last, "Bo " + last);
        com.belrazo.mepwl.SignInSteps.screenshot(page.requireActivity(), "meet-weekly-scheduler");
        MeetTestUtil.tapSchedule(page);
        while (MeetTestUtil.nextStarted() != null) { }
        MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
        // The stored meeting has to be marked as recurring.
        assertTrue("recurring", MeetTestUtil.meet(topic).isRecurringMeet());
        // Expected days are built from the server's own first start, not from start, so they match
        // whatever start time it stored.
        long first = MeetTestUtil.meet(topic).getScheduledStartTime();
        List<java.util.Date> days = new java.util.ArrayList<>(); // its four days
        List<String> named = new java.util.ArrayList<>();
        java.util.Calendar at = java.util.Calendar.getInstance();
        // Occurrences fall 0, 7, 14 and 21 days after the first, and the last one is the end date
        // picked above.
        for (int week = 0; week < 4; week++) {
            at.setTimeInMillis(first);
            at.add(java.util.Calendar.DATE, 7 * week);
            days.add(at.getTime());
            named.add(DAY.format(at.getTime()));
        }
        // The query covers 22 days from the first start, one day past the fourth occurrence.
        // startDays sorts by start time, so the result must equal the four days in order, with
        // none missing or extra.
        assertEquals("the server answers each of its days", named, startDays(topic, first, first + 22L * 24 * 3600 * 1000));
        MeetTestUtil.backTo(main);
        MeetTestUtil.calendarRow(main, topic); // the calendar tab
        // Each day is reached by dragging the strip, so days in the following month are reached
        // the same way as the first.
        for (java.util.Date day : days) {
            assertNotNull("the calendar moved to " + DAY.format(day) + " shows it", rowOn(main, day, topic));
        }
        com.belrazo.mepwl.SignInSteps.screenshot(main, "meet-weekly-calendar"); // its last day, in the month after its first

        rowOn(main, days.get(1), topic).performClick(); // its second day (the month after its first): edit, This meeting
        MeetTestUtil.idle();
        Activity details = MeetTestUtil.start(MeetTestUtil.nextStarted());
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(details.findViewById(R.id.secondary_button));
        MeetTestUtil.idle();
        // The occurrence dialog may belong to the activity or to one of its fragments, so it is
        // searched for by tag through the nested managers.
        androidx.fragment.app.DialogFragment which = dialog(((FragmentActivity) details).getSupportFragmentManager());
        assertNotNull("asked which occurrences; started: " + MeetTestUtil.nextStarted(), which);
        com.belrazo.mepwl.SignInSteps.screenshot(which.requireDialog().getWindow().getDecorView(), "meet-weekly-which");
        // Only Select is tapped, which leaves the first choice, This meeting, so the edit covers
        // this day alone.
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(withText(which.requireDialog().getWindow().getDecorView(), details.getString(R.string.general_select)));
        MeetTestUtil.idle();
        Activity editor = MeetTestUtil.start(MeetTestUtil.nextStarted());
        // The editor for a single occurrence must still list the series' invitees.
        List<String> listed = ChatTestUtil.texts(editor.findViewById(R.id.member_list));
        assertTrue("the editor lists both: " + listed, listed.stream().anyMatch(t -> t.startsWith("Ann " + last))
                && listed.stream().anyMatch(t -> t.startsWith("Bo " + last)));
        ((EditText) editor.findViewById(R.id.meet_name)).setText("Moved " + topic);
        MeetTestUtil.tapSave(editor);
        MeetTestUtil.awaitMain(editor::isFinishing);
        MeetTestUtil.backTo(main);
        // others is the four days without the second, edited one: of weeks 0 to 3 it keeps weeks
        // 0, 2 and 3.
        List<String> others = new java.util.ArrayList<>(named);
        others.remove(1);
        assertEquals("the others keep it", others, startDays(topic, first, first + 22L * 24 * 3600 * 1000));
        // The renamed meeting must appear on the second day and nowhere else in the range.
        assertEquals("that day has the edited one", java.util.Collections.singletonList(named.get(1)),
                startDays("Moved " + topic, first, first + 22L * 24 * 3600 * 1000));
        FragmentActivity again = MeetTestUtil.openMainWindow(); // the app opened again
        MeetTestUtil.calendarRow(again, topic);
        for (int i = days.size() - 1; i >= 0; i--) { // the edited one last (on top for the screenshot)
            String shown = i == 1 ? "Moved " + topic : topic;
            assertNotNull(named.get(i) + " shows " + shown, rowOn(again, days.get(i), shown));
        }
        // The original topic must not also show on the edited day next to the renamed one.
        assertNull("the edited day shows only the edited one", rowOn(again, days.get(1), topic));
        com.belrazo.mepwl.SignInSteps.screenshot(again, "meet-weekly-one-edited");
        for (String invitee : invitees) { // each invitee: the edited day in their calendar, the others unchanged
            FragmentActivity home = MeetTestUtil.signInAs(invitee);
            // startDays runs as the invitee who is now signed in, so these checks cover the
            // invitee's own view of the series.
            assertEquals("the others keep it", others, startDays(topic, first, first + 22L * 24 * 3600 * 1000));
            assertEquals("still invited to that day", java.util.Collections.singletonList(named.get(1)),
                    startDays("Moved " + topic, first, first + 22L * 24 * 3600 * 1000));
            MeetTestUtil.calendarRow(home, topic);
            assertNotNull("their calendar shows the edited day", rowOn(home, days.get(1), "Moved " + topic));
            com.belrazo.mepwl.SignInSteps.screenshot(home, "meet-weekly-one-edited-invitee-" + invitee.charAt(0));
        }
    }

    /**
     * Shared by the expected lists and by startDays, so both render a day the same way; Locale.US
     * fixes the day and month names whatever the device locale is.
     */
    private static final java.text.SimpleDateFormat DAY = new java.text.SimpleDateFormat("EEEE, MMMM d, yyyy", java.util.Locale.US);

    /** The days (as the calendar heads them) of the meetings with that topic the server lists in the range. */
    private static List<String> startDays(String topic, long from, long to) {
        // The callback fills starts, which is read only after idle, so the fetch's reply has to be
        // delivered by then.
        List<Long> starts = new java.util.ArrayList<>();
        new app.interactor.UserMeetsInteractor().fetchMeetings(from, to, false,
                new app.interactor.ResultCallback<java.util.Collection<app.model2.UserBinder>>() {
                    @Override
                    public void onCompleted(java.util.Collection<app.model2.UserBinder> meets) {
                        for (app.model2.UserBinder meet : meets) {
                            // Only exact topic matches count, so a renamed occurrence, whose title
                            // has a prefix, is left out of its series' list.
                            if (topic.equals(meet.getTopic())) {
                                starts.add(meet.getScheduledStartTime());
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        // A fetch error fails the test from inside the callback.
                        throw new AssertionError(message);
                    }
                });
        MeetTestUtil.idle();
        // Sorted by start time so that the days come out in calendar order and match lists built
        // week by week.
        java.util.Collections.sort(starts);
        List<String> out = new java.util.ArrayList<>();
        for (long start : starts) {
            out.add(DAY.format(new java.util.Date(start)));
        }
        return out;
    }

    /** The dialog asking which occurrences to edit, shown by a page of that manager (or of its pages), or null. */
    private static androidx.fragment.app.DialogFragment dialog(androidx.fragment.app.FragmentManager fm) {
        // The tag is checked in this manager first. Each fragment's child manager is searched only
        // while nothing has been found, so the first match wins. The result is null when no
        // manager holds the tag.
        androidx.fragment.app.Fragment found = fm.findFragmentByTag("edit_recurring_meet_confirm_dlg");
        for (androidx.fragment.app.Fragment page : fm.getFragments()) {
            found = found != null ? found : dialog(page.getChildFragmentManager());
        }
        return (androidx.fragment.app.DialogFragment) found;
    }

    /** The view under root that shows that text, or null. */
    static View withText(View root, String text) {
        // contentEquals compares the shown CharSequence, styled or plain, with the wanted text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // The search is depth-first in child order. The instanceof check in the loop condition
        // stops it at views that are not groups, and the first match found is returned.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The calendar tab's day strip dragged a day at a time (a cell's width, as a finger does) until it shows that day
     * first; the row of that topic on that day the list then shows, or null.
     */
    static View rowOn(FragmentActivity main, java.util.Date day, String topic) {
        // The calendar page is the fragment whose tag is CalendarFragment's class name.
        View page = main.getSupportFragmentManager().findFragmentByTag(com.belrazo.mepsdk.calendar.CalendarFragment.class.getName()).requireView();
        com.belrazo.mepsdk.calendar.CalendarView strip = page.findViewById(R.id.calendarView);
        // Days are compared as strings from formatDate, both for the strip's first visible day and
        // for each row.
        String wanted = app.util2.DateUtils2.formatDate(day.getTime());
        // At most 100 drags are made. If the day is not reached by then, the row search still runs
        // on whatever day is shown.
        for (int moves = 0; moves < 100; moves++) {
            int shown = ((androidx.recyclerview.widget.LinearLayoutManager) strip.getLayoutManager()).findFirstVisibleItemPosition();
            // ahead is positive when the wanted string sorts after the shown one, negative when it
            // sorts before, and zero when they are equal.
            int ahead = wanted.compareTo(app.util2.DateUtils2.formatDate(strip.getDataList().get(shown).getDate().getTime()));
            if (ahead == 0) {
                break;
            }
            // sign is the opposite of ahead's sign, so a later day drags the finger left (sign -1)
            // and an earlier one right. x starts one pixel beyond the touch slop from the centre,
            // so the first move already counts as a drag. Example: with width 1080 and slop s, a
            // forward drag starts at 540 - (s + 1).
            float sign = -Math.signum(ahead), x = strip.getWidth() / 2f + sign * (android.view.ViewConfiguration.get(strip.getContext()).getScaledTouchSlop() + 1);
            long t = android.os.SystemClock.uptimeMillis(); // past the touch slop, then a cell's width
            strip.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, strip.getWidth() / 2f, 10, 0));
            // Eleven moves spread one cell width plus one pixel over steps of a tenth, 10 ms
            // apart, from t+10 to t+110.
            for (int i = 0; i <= 10; i++) {
                strip.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 + 10 * i, android.view.MotionEvent.ACTION_MOVE, x + sign * (strip.getChildAt(0).getWidth() + 1) * i / 10f, 10, 0));
            }
            // After this step x equals the last move's position. The next event repeats that
            // position 290 ms later, so the release sees no speed.
            x += sign * (strip.getChildAt(0).getWidth() + 1);
            strip.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_MOVE, x, 10, 0)); // held: no fling
            strip.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 410, android.view.MotionEvent.ACTION_UP, x, 10, 0));
            // Idles after each drag so the strip settles before its first visible day is read
            // again.
            MeetTestUtil.idle();
        }
        RecyclerView list = page.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            agenda.ScheduleAdapter rows = (agenda.ScheduleAdapter) list.getAdapter();
            // A row counts only if it is at least partly on screen and its adapter item's date is
            // the wanted day, because the list can also show rows of neighbouring days.
            if (ChatTestUtil.texts(row).contains(topic) && row.getLocalVisibleRect(new android.graphics.Rect())
                    && wanted.equals(app.util2.DateUtils2.formatDate(rows.getItem(list.getChildAdapterPosition(row)).getDate().getTime()))) {
                return row;
            }
        }
        return null;
    }

    /** Taps a row of the scheduler; returns the option screen it opens. */
    static Activity openRow(SchedulerFragment page, int row) {
        // Stores the started intent in opened for the following answer call; a second openRow
        // before answer would replace it.
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(page.requireView().findViewById(row));
        MeetTestUtil.idle();
        opened = MeetTestUtil.nextStarted();
        assertNotNull("option screen started", opened);
        return MeetTestUtil.start(opened);
    }

    private static Intent opened;

    /** The option screen's answer reaches the scheduler. */
    static void answer(SchedulerFragment page, Activity options) {
        // Delivers the option screen's result code and data to the scheduler's activity as the
        // reply to opened, because Robolectric does not pass results between activities.
        shadowOf(page.requireActivity()).receiveResult(opened, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        MeetTestUtil.idle();
    }

    @Test
    public void reminderPickedInEditorIsSaved() {
        String topic = "Remind " + System.nanoTime();
        Activity editor = scheduledAndOpened(topic);

        editor.findViewById(R.id.remind_layout).performClick();
        MeetTestUtil.idle();
        Intent pickerIntent = MeetTestUtil.nextStarted();
        assertNotNull("reminder picker started", pickerIntent);
        Activity picker = MeetTestUtil.start(pickerIntent);
        RecyclerView rows = picker.findViewById(R.id.reminder_list);
        // The list is measured and laid out by hand at 1080 by 4000 so that position 3 has a view
        // holder; positions that have not been laid out return null.
        rows.measure(1080, 4000);
        rows.layout(0, 0, 1080, 4000);
        rows.findViewHolderForAdapterPosition(3).itemView.performClick(); // 15 min
        MeetTestUtil.idle();
        // The picker is left with back, and its result code and data are then passed to the editor
        // as the reply to pickerIntent.
        picker.onBackPressed();
        MeetTestUtil.idle();
        ShadowActivity shadowPicker = shadowOf(picker);
        shadowOf(editor).receiveResult(pickerIntent, shadowPicker.getResultCode(), shadowPicker.getResultIntent());
        MeetTestUtil.idle();

        MeetTestUtil.tapSave(editor);

        // 15 minutes is 15 × 60 × 1000 = 900,000 ms, the unit of the stored reminder interval.
        assertEquals(15 * 60 * 1000L, MeetTestUtil.meet(topic).getMeetReminderInterval());
    }

    /** A reminder set on another device beyond the picker's list (45 days; it offers up to 30) stays when the picker is left with back. */
    @Test
    public void reminderBeyondThePickersListIsKeptWhenThePickerIsLeft() {
        String topic = "Remind far " + System.nanoTime();
        main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        MeetTestUtil.scheduleFromWorkspace(main, topic);
        // 45L keeps the product a long: 45 days is 3,888,000,000 ms, more than an int can hold.
        long days45 = 45L * 24 * 60 * 60 * 1000;
        app.protocol.Request update = new app.protocol.Request("UPDATE_MEET"); // what the other device sends
        update.setRequestId(java.util.UUID.randomUUID().toString());
        update.setObjectId(MeetTestUtil.meet(topic).getBoardId());
        update.addDataItem("reminder_interval", days45);
        app.client.SdkClient.getInstance().sendRequest(update, null);
        MeetTestUtil.idle();
        // The server has to hold 45 days before the editor opens, so the check after saving tests
        // what the editor kept.
        assertEquals(days45, MeetTestUtil.meet(topic).getMeetReminderInterval());

        Activity editor = MeetTestUtil.openEditor(MeetTestUtil.openFromCalendar(main, topic));
        editor.findViewById(R.id.remind_layout).performClick();
        MeetTestUtil.idle();
        Intent pickerIntent = MeetTestUtil.nextStarted();
        assertNotNull("reminder picker started", pickerIntent);
        Activity picker = MeetTestUtil.start(pickerIntent);
        // Back is pressed without picking a row. The editor gets whatever result the picker holds
        // then, and saving must keep the 45 days.
        picker.onBackPressed();
        MeetTestUtil.idle();
        shadowOf(editor).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        MeetTestUtil.idle();
        MeetTestUtil.tapSave(editor);

        assertEquals(days45, MeetTestUtil.meet(topic).getMeetReminderInterval());
    }

    @Test
    public void meetingsScheduledInAnotherZoneKeepItInTheEditor() {
        String last = "Inv" + System.nanoTime(); // the invitee picker lists every account the store holds
        MeetTestUtil.signUp("Bo", last);
        main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        // Two zones, one ahead of UTC and one behind it, each scheduled as its own meeting.
        for (String zone : new String[]{"Asia/Tokyo", "America/New_York"}) {
            String topic = "Zoned " + System.nanoTime();
            SchedulerFragment page = MeetTestUtil.openScheduler(main);
            MeetTestUtil.pickInvitees(page, "Bo " + last);
            pickZone(page, zone);
            // The start text is read on the scheduler after the zone is picked; the editor has to
            // show the same text again.
            String start = text(page.requireView(), R.id.start_time_text);
            ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
            MeetTestUtil.tapSchedule(page);
            while (MeetTestUtil.nextStarted() != null) { }
            MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
            // The stored start instant is kept so it can be compared after the rename.
            long at = MeetTestUtil.meet(topic).getScheduledStartTime();

            Activity editor = MeetTestUtil.openEditor(MeetTestUtil.openFromCalendar(main, topic));
            View screen = editor.getWindow().getDecorView();
            // The editor's zone label has to be the readable name that TimeZoneUtil gives for the
            // zone id.
            assertEquals(TimeZoneUtil.createZoneInfo(zone).getReadableName(), text(screen, R.id.time_zone_text));
            assertEquals("the start in the meeting's zone", start, text(screen, R.id.start_time_text));
            RecyclerView invitees = editor.findViewById(R.id.member_list);
            // The host and the invitee must each appear exactly once in the member list.
            assertEquals("the host listed once: " + ChatTestUtil.texts(invitees), 1,
                    ChatTestUtil.texts(invitees).stream().filter(t -> t.startsWith("Pat Host")).count());
            assertEquals("the invitee listed once: " + ChatTestUtil.texts(invitees), 1,
                    ChatTestUtil.texts(invitees).stream().filter(t -> t.startsWith("Bo " + last)).count());
            assertTrue("Delete shown", editor.findViewById(R.id.save_button).isShown());
            assertEquals(editor.getString(R.string.Delete_meet), text(screen, R.id.save_button));
            // The part after the slash names the screenshot, for example New_York from
            // America/New_York.
            String city = zone.substring(zone.indexOf('/') + 1);
            com.belrazo.mepwl.SignInSteps.screenshot(editor, "meet-editor-" + city);
            View zoneText = editor.findViewById(R.id.time_zone_text);
            ((androidx.core.widget.NestedScrollView) zoneText.getParent().getParent()).fullScroll(View.FOCUS_DOWN); // the user scrolls to the times
            MeetTestUtil.idle();
            // getLocalVisibleRect is true only when some part of the view lies on screen after the
            // scroll.
            assertTrue("the zone shown", zoneText.isShown() && zoneText.getLocalVisibleRect(new android.graphics.Rect()));
            com.belrazo.mepwl.SignInSteps.screenshot(editor, "meet-editor-" + city + "-times");
            ((EditText) editor.findViewById(R.id.meet_name)).setText("Moved " + topic);
            MeetTestUtil.tapSave(editor);
            MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains("Moved " + topic));
            // Renaming has to leave both the start instant and the zone id as they were scheduled.
            assertEquals("the start kept", at, MeetTestUtil.meet("Moved " + topic).getScheduledStartTime());
            assertEquals(zone, MeetTestUtil.meet("Moved " + topic).getMeetTimezone());
            MeetTestUtil.backTo(main);
        }
    }

    /** On the scheduler: its time zone row, then the zone's row on the zone list it opens. */
    private static void pickZone(SchedulerFragment page, String zone) {
        page.requireView().findViewById(R.id.time_zone_layout).performClick();
        MeetTestUtil.idle();
        Intent pick = MeetTestUtil.nextStarted();
        Activity zones = MeetTestUtil.start(pick);
        ListView list = (ListView) ((ViewGroup) zones.findViewById(android.R.id.content)).getChildAt(0);
        // The row index is the zone id's index in TimeZone.getAvailableIDs, taken as the zone
        // list's order. The check below fails if the row at that index shows another zone.
        int position = java.util.Arrays.asList(java.util.TimeZone.getAvailableIDs()).indexOf(zone);
        list.setSelection(position);
        MeetTestUtil.idle();
        // ListView children cover only the visible rows, so the child index is the position minus
        // the first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(zone + " shown", row.isShown() && ((TextView) row).getText().toString().endsWith(zone));
        // performItemClick with the row and its position stands for a tap on that row.
        list.performItemClick(row, position, position);
        MeetTestUtil.idle();
        // The zone screen's result is handed back to the scheduler as the reply to the intent that
        // started it.
        shadowOf(page.requireActivity()).receiveResult(pick, shadowOf(zones).getResultCode(), shadowOf(zones).getResultIntent());
        MeetTestUtil.idle();
    }

    /**
     * Returns the TextView's current text as a String; the id has to name a TextView on that
     * screen.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The host schedules it from a workspace's meetings page, taps its calendar row, then the details' edit. */
    private FragmentActivity main;

    /**
     * Sets main before scheduling, so tests that call this can use main afterwards; the editor it
     * returns belongs to the topic just scheduled.
     */
    private Activity scheduledAndOpened(String topic) {
        main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        MeetTestUtil.scheduleFromWorkspace(main, topic);
        return MeetTestUtil.openEditor(MeetTestUtil.openFromCalendar(main, topic));
    }
}
