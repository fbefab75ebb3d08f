/*
 * Signs up three accounts, makes a workspace with Bob and Cleo and one to-do assigned to Bob,
 * then, as Tina, opens its details page, confirms reassignment from its menu and walks the edit
 * activity through its name, due-date, assignee and preview pages before sending. It then checks
 * the stored to-do, Cleo's view of the details page, and the workspace's step row after a fresh
 * sign-in as Tina and as Cleo. The member helper supplies the BoardUser that the faked
 * contact-chooser result carries.
 */
package app.todo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.TodoItem;
import app.model2.UserBinder;
import com.belrazo.binder.ui.action.ActionFlows;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import contact.ContactInfo;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The requester edits a workspace's to-do from its details page (opened from its chat row): the editor shows its assignee, a new one is saved; the new assignee sees it, and the workspace's step row names them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TodoCopyEditTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void editNameDueDateAndAssignee() {
        // Each signUp result is used later as the email for sign-in and for matching in member, so
        // it is the account's email.
        String bob = ChatTestUtil.signUp("Bob");
        String cleo = ChatTestUtil.signUp("Cleo");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder flow = ActionFlows.workspace("Groceries", bob, cleo);
        ActionFlows.create(flow, 200, null, "Buy milk", bob);
        // Signs Tina in from the launcher, taps the to-do's row in the workspace chat, and returns
        // the details activity with the workspace screen already finished.
        Activity details = TodoDetailsTest.open(tina, flow, "Buy milk");

        shadowOf(details).clickMenuItem(1034); // Menu reassign: the step's to-do opened for edit
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatTestUtil.idle();
        // Robolectric only records started activities, so the edit screen is built from the intent
        // that the dialog's positive button started.
        NewActionActivity edit = Robolectric.buildActivity(NewActionActivity.class, SignInSteps.nextStarted()).setup().get();
        ChatTestUtil.idle();
        // The container's first fragment is the name and due-date page, which must be prefilled
        // from the existing to-do.
        View first = edit.getSupportFragmentManager().findFragmentById(binder.R.id.fragment_container).requireView();
        EditText name = first.findViewById(mep.R.id.action_name);
        assertEquals("Buy milk", name.getText().toString());
        name.setText("Buy oat milk");
        ActionFlows.pickDueDate(edit, first);
        SignInSteps.screenshot(edit, "i28-todo-edit");
        shadowOf(edit).clickMenuItem(mep.R.id.action_menu_next);
        ChatTestUtil.idle();
        // The view is looked up again because Next replaced the fragment in the container.
        View page = edit.getSupportFragmentManager().findFragmentById(binder.R.id.fragment_container).requireView();
        SignInSteps.screenshot(edit, "i28-todo-edit-assignee");
        assertTrue(ChatTestUtil.texts(page).contains("Bob Tester")); // the to-do's own assignee, not "Unassigned"
        RecyclerView roles = page.findViewById(binder.R.id.action_assignees_role_list);
        // Tapping the first role's selector starts a chooser for a result; the next two lines
        // answer it as if Cleo, a board member, had been picked.
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(roles.getChildAt(0).findViewById(binder.R.id.layout_select)); // changed to Cleo
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra("contact", ContactInfo.fromUserObject(member(flow, cleo))).putExtra("is_board_member", true));
        ChatTestUtil.idle();
        ActionFlows.tapToolbarAction(edit, 831); // Next: the preview
        SignInSteps.screenshot(edit, "i44-todo-edit-preview");
        ActionFlows.tapToolbarAction(edit, binder.R.id.menu_send);
        // A finishing editor shows that the send went through and closed the edit screen.
        assertTrue(edit.isFinishing());
        SignInSteps.screenshot(details, "i28-todo-edited-requester");
        // The details activity is still open, so its texts show whether it refreshed with the new
        // name and assignee.
        List<String> texts = ChatTestUtil.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Buy oat milk") && texts.contains("Cleo Tester"));
        details.finish();

        List<TodoItem> todos = ChatTestUtil.todos(flow.getBoardId());
        // Exactly one to-do means the edit replaced Bob's to-do rather than adding a second one.
        assertEquals(1, todos.size());
        assertTrue(todos.get(0).getDueDate() > 0);
        Activity cleos = TodoDetailsTest.open(cleo, flow, "Buy oat milk");
        SignInSteps.screenshot(cleos, "i28-todo-edited-assignee");
        texts = ChatTestUtil.texts(cleos.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Buy oat milk") && texts.contains("Cleo Tester"));
        cleos.finish();

        for (String who : new String[]{tina, cleo}) { // the workspace's step row names the new assignee
            // The session is cleared so that each user signs in from scratch.
            app.client.SdkClient.getInstance().clearSession();
            Activity window = SignInSteps.signInToMainWindow(who, "Secret123!");
            Activity project = FlowStepJobs.openFromChats(window, flow.getName());
            SignInSteps.screenshot(project, "i44-todo-reassigned-row-" + who.substring(0, 4));
            String row = ChatTestUtil.texts(ActionFlows.row(project, "Buy oat milk")).toString();
            // The row must show the new assignee and no longer the old one.
            assertTrue(row, row.contains("Cleo Tester") && !row.contains("Bob Tester"));
            project.finish();
            window.finish();
        }
    }

    /**
     * Builds a Board from the chat's board id and returns the first member whose email matches
     * exactly, case included. For example, member(flow, cleo) finds Cleo because the workspace was
     * made with her. An email that matches no member fails the test with an AssertionError naming
     * it.
     */
    private static BoardUser member(UserBinder chat, String email) {
        for (BoardUser m : new Board(chat.getBoardId()).getMembers()) {
            if (email.equals(m.getEmail())) {
                return m;
            }
        }
        throw new AssertionError("no member " + email);
    }
}
