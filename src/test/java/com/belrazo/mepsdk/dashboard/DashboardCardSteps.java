/*
 * Creates an approval in a chat and assigns it to one of the chat's members by driving the
 * new-action screen, so dashboard tests have an action waiting before they open the dashboard.
 * assignApproval builds the activity from an intent and fills in the title. It confirms the due
 * date and reminder time pickers as they open, moves to the assignee page, and answers the member
 * chooser's result with the chosen member. It then sends the approval. idle() runs queued
 * main-looper work between steps so each step sees the effect of the one before.
 */
package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import contact.ContactInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps of the dashboard card tests: an approval assigned to a member of a chat. */
final class DashboardCardSteps {
    /**
     * Holds static steps only; no instances.
     */
    private DashboardCardSteps() {
    }

    /**
     * Runs every main-looper task that is due now, so fragment transactions, dialogs and clicks
     * posted by the previous step take effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a fragment swap committed by the last step is in place before the container's
     * current fragment view is read.
     */
    private static View page(NewActionActivity a) {
        idle();
        return a.getSupportFragmentManager().findFragmentById(binder.R.id.fragment_container).getView();
    }

    /** Makes an approval in the chat the way the chat's new-action screen does: title, due date, the assignee picked, sent. */
    static void assignApproval(UserBinder chat, String title, String assigneeEmail) {
        Intent intent = NewActionActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), chat.getBoardId(), 10,
                new WorkflowStep(chat.getBoardId(), ""), 0, null);
        NewActionActivity a = Robolectric.buildActivity(NewActionActivity.class, intent).setup().get();
        View first = page(a);
        ((EditText) first.findViewById(mep.R.id.action_name)).setText(title);
        // Clicking the due date opens a date picker. Pressing its OK accepts the date it opened
        // with, and only then is the reminder time picker looked up by its tag and confirmed the
        // same way.
        first.findViewById(mep.R.id.action_due_date).performClick();
        idle();
        ((DatePickerDialog) a.getSupportFragmentManager().findFragmentByTag("DUE_DATE_PICKER")).getView()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
        ((TimePickerDialog) a.getSupportFragmentManager().findFragmentByTag("REMIND_TIME_PICKER_DLG")).getView()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
        shadowOf(a).clickMenuItem(mep.R.id.action_menu_next);

        // The role list is measured, then laid out at 1000 by 1000 pixels so that it creates child
        // rows and getChildAt(0) returns the first role's row.
        RecyclerView roles = page(a).findViewById(binder.R.id.action_assignees_role_list);
        roles.measure(0, 0);
        roles.layout(0, 0, 1000, 1000);
        // Tapping the first role's select control starts the contact chooser for a result; its
        // intent is read back next so the reply can be matched to it.
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(roles.getChildAt(0).findViewById(binder.R.id.layout_select));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // Picks the member whose email equals assigneeEmail. If several match, the last one wins;
        // if none matches, assignee stays null.
        BoardUser assignee = null;
        for (BoardUser m : new Board(chat.getBoardId()).getMembers()) {
            if (assigneeEmail.equals(m.getEmail())) {
                assignee = m;
            }
        }
        // Replies to the chooser as if a contact had been picked: the contact built from that
        // member, flagged as a member of the board.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra("contact", ContactInfo.fromUserObject(assignee)).putExtra("is_board_member", true));
        idle();
        shadowOf(a).clickMenuItem(831);
        idle();
        shadowOf(a).clickMenuItem(binder.R.id.menu_send);
        idle();
        // The activity is finishing only once the send went through; otherwise the assertion stops
        // the test.
        assertTrue("approval not sent", a.isFinishing());
    }
}
