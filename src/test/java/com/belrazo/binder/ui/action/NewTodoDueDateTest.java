package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import app.client.SdkClient;
import app.model2.Board;
import app.model2.TodoItem;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 10 job 7: a to-do (NewActionActivity type 200) with an assignee and a due date; an empty name is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class NewTodoDueDateTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void todoWithAssigneeAndDueDate() {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Groceries", bob);
        ActionFlows.create(chat, 200, null, "Buy milk", bob);

        List<TodoItem> todos = ChatTestUtil.todos(chat.getBoardId());
        assertEquals(1, todos.size());
        assertEquals("Buy milk", todos.get(0).getName());
        assertTrue(todos.get(0).getDueDate() > 0);
        assertEquals(bob, todos.get(0).getAssignee().getEmail());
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
        assertFalse(next.isEnabled());
        ((EditText) first.getView().findViewById(mep.R.id.action_name)).setText("Dishes");
        assertTrue(next.isEnabled());
        assertSame(first, ActionFlows.current(a));
        assertTrue(ChatTestUtil.todos(chat.getBoardId()).isEmpty());
    }
}
