/*
 * Creates two to-dos assigned to one user, checks on the server side that both keep a due date and
 * that assignee, then has the requester and the assignee each open one from the workspace. The
 * to-do's edit screen must show the stored due date formatted by the app's date formatter. A
 * second test checks that the Next item stays disabled for a blank name and that nothing is
 * created until the screen moves on.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.client.SdkClient;
import app.model2.Board;
import app.model2.TodoItem;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import com.belrazo.mepwl.SignInSteps;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * To-dos made from the launcher (the workspace's add-step screen) with an assignee and a due
 * date keep it, shown to the requester and the assignee; an empty name is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewTodoDueDateTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void todosWithAssigneeAndDueDateShowForBoth() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Groceries", bob);
        ActionFlows.create(chat, 200, null, "Buy milk", bob);
        ActionFlows.create(chat, 200, null, "Buy bread", bob);

        List<TodoItem> todos = ChatTestUtil.todos(chat.getBoardId());
        // Exactly the two created to-dos must exist in the board.
        assertEquals(2, todos.size());
        for (TodoItem todo : todos) {
            assertTrue(todo.getName(), todo.getDueDate() > 0);
            // The sign-up result is compared with the assignee's email.
            assertEquals(bob, todo.getAssignee().getEmail());
        }
        // the requester and the assignee open the workspace from Chats and tap the to-do: its screen shows the due date
        for (String who : new String[]{tina, bob}) {
            SdkClient.getInstance().clearSession();
            Activity window = SignInSteps.signInToMainWindow(who, "Secret123!");
            Activity screen = FlowStepJobs.openFromChats(window, "Groceries");
            // Tapping the row starts the edit screen; that screen is built from the started intent
            // because Robolectric does not launch it.
            ActionFlows.row(screen, "Buy bread").performClick();
            ActionJobs.idle();
            NewActionActivity edit = Robolectric.buildActivity(NewActionActivity.class, SignInSteps.nextStarted()).setup().get();
            ActionJobs.shot(edit, "i28-todo-due-date-" + who.substring(0, 3));
            TextView due = ActionFlows.current(edit).requireView().findViewById(mep.R.id.action_due_date);
            // The expected text is the server's due date for that to-do, run through the same
            // formatter the screen is checked against.
            long bread = todos.stream().filter(t -> "Buy bread".equals(t.getName())).findFirst().get().getDueDate();
            assertEquals(app.util2.TimeFormatter.formatDate(bread), due.getText().toString());
            edit.finish();
            screen.finish();
            window.finish();
        }
    }

    @Test
    public void emptyNameIsRefused() {
        ChatTestUtil.signUp("Una");
        UserBinder chat = ActionFlows.workspace("Chores");
        NewActionActivity a = Robolectric.buildActivity(NewActionActivity.class, ActionFlows.newAction(chat, 200)).setup().get();
        Fragment first = ActionFlows.current(a);
        MenuItem next = shadowOf(a).getOptionsMenu().findItem(mep.R.id.action_menu_next);
        assertFalse(next.isEnabled());
        ((EditText) first.getView().findViewById(mep.R.id.action_name)).setText("  ");
        // A name of only spaces keeps Next disabled.
        assertFalse(next.isEnabled());
        ((EditText) first.getView().findViewById(mep.R.id.action_name)).setText("Dishes");
        assertTrue(next.isEnabled());
        assertSame(first, ActionFlows.current(a));
        // Next was never pressed, so the screen stays on its first page and no to-do exists on the
        // board.
        assertTrue(ChatTestUtil.todos(chat.getBoardId()).isEmpty());
    }
}
