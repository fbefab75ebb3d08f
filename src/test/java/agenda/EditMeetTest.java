package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.belrazo.mepwl.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Issue 12, job 2: edit a meeting and set its reminder, from its details page. */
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

    /** The host schedules it from a workspace's meetings page, taps its calendar row, then the details' edit. */
    private FragmentActivity main;

    private Activity scheduledAndOpened(String topic) {
        main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Pat"));
        MeetTestUtil.scheduleFromWorkspace(main, topic);
        return MeetTestUtil.openEditor(MeetTestUtil.openFromCalendar(main, topic));
    }
}
