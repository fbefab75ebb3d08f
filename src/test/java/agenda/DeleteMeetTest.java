package agenda;

import static org.junit.Assert.assertFalse;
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

/** Issue 12, job 2: delete a meeting from its editor; it leaves the server's list and the editor closes. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DeleteMeetTest {

    @Test
    public void deletedMeetingIsGoneAndEditorCloses() {
        FragmentActivity main = MeetTestUtil.signInAs(MeetTestUtil.signUp("Del"));
        String topic = "Drop " + System.nanoTime();
        MeetTestUtil.scheduleFromWorkspace(main, topic);
        Activity editor = MeetTestUtil.openEditor(MeetTestUtil.openFromCalendar(main, topic));

        editor.findViewById(R.id.save_button).performClick(); // the editor's "Delete meeting"
        MeetTestUtil.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("delete asked", confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeetTestUtil.awaitMain(editor::isFinishing); // the editor deletes on a worker, then closes

        assertTrue("editor closed", editor.isFinishing());
        assertFalse("deleted: " + MeetTestUtil.myMeetTopics(), MeetTestUtil.myMeetTopics().contains(topic));
        MeetTestUtil.backTo(main);
        assertNull("gone from the calendar", MeetTestUtil.calendarRow(main, topic));
        com.belrazo.mepwl.SignInSteps.screenshot(main, "meet-deleted-calendar");
    }
}
