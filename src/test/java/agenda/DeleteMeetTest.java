/*
 * Robolectric tests that drive the meeting screens the way a user would. Each one signs in a
 * freshly signed-up account, creates a meeting under a topic made unique with System.nanoTime, and
 * deletes it. It then checks both the account's meeting topics and the calendar or workspace list.
 * One test deletes through the editor's confirm dialog. One sends the delete request straight
 * through the SDK client, as another device would, and waits for the workspace list to drop the
 * row. One builds two weekly series and deletes each from a chosen day together with its remaining
 * days. editorOn opens the editor for one occurrence, and the row lookup by day comes from
 * EditMeetTest.
 */
package agenda;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.mepwl.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Delete a meeting from its editor; it leaves the server's list and the editor closes. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DeleteMeetTest {

    @Test
    public void deletedMeetingIsGoneAndEditorCloses() {
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Del"));
        // The nanoTime suffix keeps this topic from matching any meeting made earlier in the same
        // store.
        String topic = "Drop " + System.nanoTime();
        MeetTestUtil.scheduleFromWorkspace(main, topic);
        Activity editor = MeetTestUtil.openEditor(MeetTestUtil.openFromCalendar(main, topic));

        editor.findViewById(R.id.save_button).performClick(); // the editor's "Delete meeting"
        MeetTestUtil.idle();
        // The delete waits on this confirm dialog, and only its positive button carries it on.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("delete asked", confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeetTestUtil.awaitMain(editor::isFinishing); // the editor deletes on a worker, then closes

        // Both the local screen and the account's topic list are checked; the calendar lookup
        // returns null once no row for the topic is shown.
        assertTrue("editor closed", editor.isFinishing());
        assertFalse("deleted: " + MeetTestUtil.myMeetTopics(), MeetTestUtil.myMeetTopics().contains(topic));
        MeetTestUtil.backTo(main);
        assertNull("gone from the calendar", MeetTestUtil.calendarRow(main, topic));
        com.belrazo.mepwl.SignInSteps.screenshot(main, "meet-deleted-calendar");
    }

    /** A meeting of a workspace that the host deletes on another device leaves the workspace's meetings tab. */
    @Test
    public void meetingDeletedOnAnotherDeviceLeavesTheWorkspaceMeetingsTab() {
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Del"));
        String name = "Garden " + System.nanoTime();
        Activity project = MeetTestUtil.openWorkspaceMeetings(main, name);
        String topic = "Drop elsewhere " + System.nanoTime();
        project.findViewById(R.id.btn_add_meet).performClick(); // add -> Schedule, its topic, today
        MeetTestUtil.idle();
        com.belrazo.mepsdk.timeline.HomeTestUtil.choosePopupItem(0);
        // A one-element array lets the lambda store the started intent, because a Java lambda can
        // capture only effectively final locals.
        android.content.Intent[] opened = new android.content.Intent[1];
        MeetTestUtil.awaitMain(() -> (opened[0] = MeetTestUtil.nextStarted()) != null);
        SchedulerFragment page = MeetTestUtil.shown((com.belrazo.binder.ui.common.MXStackActivity) MeetTestUtil.start(opened[0]),
                SchedulerFragment.class);
        ((android.widget.EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
        MeetTestUtil.tapSchedule(page);
        // Loops until nextStarted returns null, so intents started while scheduling are not
        // mistaken for a later step's screen.
        while (MeetTestUtil.nextStarted() != null) { }
        // Waits first for the topic to appear among the account's meetings, then in the workspace
        // list, so the removal below is a change the list has to observe.
        MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
        androidx.recyclerview.widget.RecyclerView list = project.findViewById(R.id.meet_list);
        MeetTestUtil.awaitMain(() -> com.belrazo.binder.ui.chat.ChatTestUtil.texts(list).contains(topic));
        assertTrue("listed: " + com.belrazo.binder.ui.chat.ChatTestUtil.texts(list), com.belrazo.binder.ui.chat.ChatTestUtil.texts(list).contains(topic));

        app.protocol.Request delete = new app.protocol.Request("DELETE_BOARD"); // what the other device sends
        delete.setRequestId(java.util.UUID.randomUUID().toString());
        delete.setObjectId(MeetTestUtil.meet(topic).getBoardId());
        // No callback is given; the test waits on the list text rather than on the reply.
        app.client.SdkClient.getInstance().sendRequest(delete, null);
        // The wait ends only when the topic's text has left the list, so this checks that the tab
        // follows a deletion pushed from elsewhere.
        MeetTestUtil.awaitMain(() -> !com.belrazo.binder.ui.chat.ChatTestUtil.texts(list).contains(topic));
        com.belrazo.mepwl.SignInSteps.screenshot(project, "meet-deleted-elsewhere-workspace");
        assertFalse("gone from the tab: " + com.belrazo.binder.ui.chat.ChatTestUtil.texts(list),
                com.belrazo.binder.ui.chat.ChatTestUtil.texts(list).contains(topic));
    }

    /** Two weekly series, each deleted with its remaining days from its editor: from its first day, from a later one;
     *  each with its third day edited on its own first, gone with it. */
    @Test
    public void weeklySeriesDeletedFromItsFirstOrALaterDayIsGone() {
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Del"));
        // nanoTime is read once per topic, so the two series get different topics.
        String[] topics = {"Weekly drop " + System.nanoTime(), "Weekly drop " + System.nanoTime()};
        for (String topic : topics) {
            SchedulerFragment page = MeetTestUtil.openScheduler(main);
            Activity repeat = EditMeetTest.openRow(page, R.id.repeat_layout); // Repeat -> Weekly
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(repeat.findViewById(R.id.repeat_weekly));
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(repeat.findViewById(R.id.repeat_done));
            EditMeetTest.answer(page, repeat);
            ((android.widget.EditText) page.requireView().findViewById(R.id.et_meet_name)).setText(topic);
            MeetTestUtil.tapSchedule(page);
            while (MeetTestUtil.nextStarted() != null) { }
            MeetTestUtil.awaitMain(() -> MeetTestUtil.myMeetTopics().contains(topic));
        }
        java.util.Date[] edited = new java.util.Date[2];
        for (int day = 0; day < 2; day++) { // the first series from its first day, the second from its second
            String topic = topics[day];
            MeetTestUtil.backTo(main);
            MeetTestUtil.calendarRow(main, topic); // the calendar tab
            // Occurrences start 0, 7 and 14 days after the first start, so adding 14 days reaches
            // the third one.
            java.util.Calendar at = java.util.Calendar.getInstance();
            at.setTimeInMillis(MeetTestUtil.meet(topic).getScheduledStartTime());
            at.add(java.util.Calendar.DATE, 14); // its third day: edited on its own (This meeting), a new title
            edited[day] = at.getTime();
            // false keeps the first choice, This meeting, so only that occurrence is renamed.
            Activity edit = editorOn(main, edited[day], topic, false);
            ((android.widget.EditText) edit.findViewById(R.id.meet_name)).setText("Moved " + topic);
            MeetTestUtil.tapSave(edit);
            MeetTestUtil.awaitMain(() -> edit.isFinishing() && MeetTestUtil.myMeetTopics().contains("Moved " + topic));
            main = MeetTestUtil.openMainWindow(); // the app opened again
            MeetTestUtil.calendarRow(main, topic);
            assertNull("the edited day shows only the edited one", EditMeetTest.rowOn(main, edited[day], topic));
            assertNotNull("the edited day shows its title", EditMeetTest.rowOn(main, edited[day], "Moved " + topic));
            com.belrazo.mepwl.SignInSteps.screenshot(main, "meet-weekly-edited-" + day);
            // Moves back to the deletion day. For day 0 it adds -14 and returns to the first
            // occurrence; for day 1 it adds -7 and lands on the second. Either way the deletion
            // day comes before the renamed third day.
            at.add(java.util.Calendar.DATE, 7 * day - 14); // that day (maybe next month): edit, its remaining days
            // true picks the remaining-occurrences choice, so the delete covers that day and every
            // later one, the renamed third day included.
            Activity editor = editorOn(main, at.getTime(), topic, true);
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(editor.findViewById(R.id.save_button)); // Delete meet
            MeetTestUtil.idle();
            // The confirm dialog's button is found by searching its decor view for the Delete_meet
            // text, not by a view id.
            android.view.View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            com.belrazo.mepwl.SignInSteps.screenshot(confirm, "meet-weekly-delete-" + day);
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(EditMeetTest.withText(confirm, editor.getString(R.string.Delete_meet)));
            // Waits until the editor is finishing and the topic has left the account's meetings.
            MeetTestUtil.awaitMain(() -> editor.isFinishing() && !MeetTestUtil.myMeetTopics().contains(topic));
            assertFalse("deleted from the server: " + topic, MeetTestUtil.myMeetTopics().contains(topic));
            // The renamed occurrence has to go with its series as well.
            assertFalse("its edited day too", MeetTestUtil.myMeetTopics().contains("Moved " + topic));
        }
        // The final calendar checks run on the reopened window, not on the one used for the
        // deletes.
        FragmentActivity again = MeetTestUtil.openMainWindow(); // the app opened again
        for (String topic : topics) {
            assertNull("gone from the calendar: " + topic, MeetTestUtil.calendarRow(again, topic));
        }
        // Each renamed day is looked up by the date recorded before the delete, under its new
        // title.
        for (int day = 0; day < 2; day++) {
            assertNull("its edited day gone from the calendar", EditMeetTest.rowOn(again, edited[day], "Moved " + topics[day]));
        }
        com.belrazo.mepwl.SignInSteps.screenshot(again, "meet-weekly-deleted");
    }

    /** Its row on that day, the details' edit, then its remaining days (or the first choice: This meeting) and Select: the editor. */
    private static Activity editorOn(FragmentActivity main, java.util.Date day, String topic, boolean remaining) {
        // Opens the details screen from the topic's row as the calendar shows it on that day.
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(EditMeetTest.rowOn(main, day, topic));
        MeetTestUtil.idle();
        Activity details = MeetTestUtil.start(MeetTestUtil.nextStarted());
        // The details screen's secondary button brings up the choice of occurrences, found as the
        // latest dialog.
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(details.findViewById(R.id.secondary_button));
        MeetTestUtil.idle();
        android.view.View which = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // For remaining, the parent of the remaining-occurrences text is tapped as the choice row.
        // Otherwise the first choice stays selected.
        if (remaining) {
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap((android.view.View) EditMeetTest.withText(which,
                    details.getString(R.string.select_vs_remaining_recurring)).getParent());
        }
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(EditMeetTest.withText(which, details.getString(R.string.general_select)));
        MeetTestUtil.idle();
        // Select starts the editor, which is then started and returned.
        return MeetTestUtil.start(MeetTestUtil.nextStarted());
    }
}
