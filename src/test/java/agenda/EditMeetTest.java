package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/** Issue 12, job 2: edit a meeting and set its reminder, from its details page; issue 47: a meeting in another zone. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class EditMeetTest {

    @Test
    public void renamedMeetingIsSavedAndEditorCloses() {
        String topic = "Plan " + System.nanoTime();
        Activity editor = scheduledAndOpened(topic);
        EditText name = editor.findViewById(R.id.meet_name);
        assertEquals(topic, name.getText().toString());

        name.setText("Renamed " + topic);
        MeetTestUtil.tapSave(editor);

        assertTrue("saved: " + MeetTestUtil.myMeetTopics(), MeetTestUtil.myMeetTopics().contains("Renamed " + topic));
        assertTrue("editor closed", editor.isFinishing());
        MeetTestUtil.backTo(main);
        assertNotNull("renamed in the calendar", MeetTestUtil.calendarRow(main, "Renamed " + topic));
        com.belrazo.mepwl.SignInSteps.screenshot(main, "meet-renamed-calendar");
    }

    @Test
    public void inviteesAddedInTheEditorAreInvited() {
        String last = "Inv" + System.nanoTime(); // the invitee picker lists every account the store holds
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
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        MeetTestUtil.idle();
        List<String> listed = ChatTestUtil.texts(editor.findViewById(R.id.member_list));
        assertTrue("both listed: " + listed, listed.stream().anyMatch(t -> t.startsWith("Ann " + last))
                && listed.stream().anyMatch(t -> t.startsWith("Bo " + last)));
        MeetTestUtil.tapSave(editor);
        MeetTestUtil.awaitMain(editor::isFinishing);
        assertTrue("editor closed", editor.isFinishing());

        for (String invitee : invitees) {
            FragmentActivity home = MeetTestUtil.signInAs(invitee);
            MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
            assertNotNull("in the invitee's calendar", MeetTestUtil.calendarRow(home, topic));
            com.belrazo.mepwl.SignInSteps.screenshot(home, "meet-editor-invitee-" + invitee.charAt(0));
        }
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
        rows.measure(1080, 4000);
        rows.layout(0, 0, 1080, 4000);
        rows.findViewHolderForAdapterPosition(3).itemView.performClick(); // 15 min
        MeetTestUtil.idle();
        picker.onBackPressed();
        MeetTestUtil.idle();
        ShadowActivity shadowPicker = shadowOf(picker);
        shadowOf(editor).receiveResult(pickerIntent, shadowPicker.getResultCode(), shadowPicker.getResultIntent());
        MeetTestUtil.idle();

        MeetTestUtil.tapSave(editor);

        assertEquals(15 * 60 * 1000L, MeetTestUtil.meet(topic).getMeetReminderInterval());
    }

    @Test
    public void meetingsScheduledInAnotherZoneKeepItInTheEditor() {
        String last = "Inv" + System.nanoTime(); // the invitee picker lists every account the store holds
        MeetTestUtil.signUp("Bo", last);
        main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        for (String zone : new String[]{"Asia/Tokyo", "America/New_York"}) {
            String topic = "Zoned " + System.nanoTime();
            SchedulerFragment page = MeetTestUtil.openScheduler(main);
            MeetTestUtil.pickInvitees(page, "Bo " + last);
            pickZone(page, zone);
            String start = text(page.requireView(), R.id.start_time_text);
            ((EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
            MeetTestUtil.tapSchedule(page);
            while (MeetTestUtil.nextStarted() != null) { }
            MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
            long at = MeetTestUtil.meet(topic).getScheduledStartTime();

            Activity editor = MeetTestUtil.openEditor(MeetTestUtil.openFromCalendar(main, topic));
            View screen = editor.getWindow().getDecorView();
            assertEquals(TimeZoneUtil.createZoneInfo(zone).getReadableName(), text(screen, R.id.time_zone_text));
            assertEquals("the start in the meeting's zone", start, text(screen, R.id.start_time_text));
            RecyclerView invitees = editor.findViewById(R.id.member_list);
            assertEquals("the host listed once: " + ChatTestUtil.texts(invitees), 1,
                    ChatTestUtil.texts(invitees).stream().filter(t -> t.startsWith("Pat Host")).count());
            assertEquals("the invitee listed once: " + ChatTestUtil.texts(invitees), 1,
                    ChatTestUtil.texts(invitees).stream().filter(t -> t.startsWith("Bo " + last)).count());
            assertTrue("Delete shown", editor.findViewById(R.id.save_button).isShown());
            assertEquals(editor.getString(R.string.Delete_meet), text(screen, R.id.save_button));
            String city = zone.substring(zone.indexOf('/') + 1);
            com.belrazo.mepwl.SignInSteps.screenshot(editor, "meet-editor-" + city);
            View zoneText = editor.findViewById(R.id.time_zone_text);
            ((androidx.core.widget.NestedScrollView) zoneText.getParent().getParent()).fullScroll(View.FOCUS_DOWN); // the user scrolls to the times
            MeetTestUtil.idle();
            assertTrue("the zone shown", zoneText.isShown() && zoneText.getLocalVisibleRect(new android.graphics.Rect()));
            com.belrazo.mepwl.SignInSteps.screenshot(editor, "meet-editor-" + city + "-times");
            ((EditText) editor.findViewById(R.id.meet_name)).setText("Moved " + topic);
            MeetTestUtil.tapSave(editor);
            MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains("Moved " + topic));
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
        int position = java.util.Arrays.asList(java.util.TimeZone.getAvailableIDs()).indexOf(zone);
        list.setSelection(position);
        MeetTestUtil.idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(zone + " shown", row.isShown() && ((TextView) row).getText().toString().endsWith(zone));
        list.performItemClick(row, position, position);
        MeetTestUtil.idle();
        shadowOf(page.requireActivity()).receiveResult(pick, shadowOf(zones).getResultCode(), shadowOf(zones).getResultIntent());
        MeetTestUtil.idle();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The host schedules it from a workspace's meetings page, taps its calendar row, then the details' edit. */
    private FragmentActivity main;

    private Activity scheduledAndOpened(String topic) {
        main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        MeetTestUtil.scheduleFromWorkspace(main, topic);
        return MeetTestUtil.openEditor(MeetTestUtil.openFromCalendar(main, topic));
    }
}
