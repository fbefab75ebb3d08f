package app.todo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.TodoItem;
import app.model2.UserBinder;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepwl.SignedOut;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import contact.ContactInfo;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Issue 10 job 8: copy a to-do to another chat and edit it, from its details page (TodoDetailsFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class TodoCopyEditTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void copyTodoToAnotherChat() {
        ChatTestUtil.signUp("Tina");
        UserBinder groceries = ChatTestUtil.createChat("Groceries");
        UserBinder home = ChatTestUtil.createChat("Home");
        Activity details = TodoDetailsTest.open(TodoDetailsTest.create(groceries, "Buy bread"));

        assertNotNull(shadowOf(details).getOptionsMenu().findItem(1002));
        shadowOf(details).clickMenuItem(1002);
        ChatTestUtil.idle();
        Activity picker = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.layout(picker);
        ListView chats = picker.findViewById(android.R.id.list);
        int row = -1;
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            Object item = chats.getAdapter().getItem(i);
            if (item instanceof UserBinder && home.getBoardId().equals(((UserBinder) item).getBoardId())) {
                row = i;
            }
        }
        assertTrue("no row for the chat", row >= 0);
        chats.performItemClick(null, row, row);
        ChatTestUtil.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatTestUtil.idle();
        picker.finish();

        assertTrue(names(home).toString(), names(home).contains("Buy bread"));
        assertEquals("[Buy bread]", names(groceries).toString());
        details.finish();
    }

    @Test
    public void editNameAndDueDate() {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        UserBinder groceries = ChatTestUtil.createChat("Groceries", bob);
        Activity details = TodoDetailsTest.open(TodoDetailsTest.create(groceries, "Buy milk"));

        shadowOf(details).clickMenuItem(1030);
        ChatTestUtil.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatTestUtil.idle();
        NewActionActivity edit = Robolectric.buildActivity(NewActionActivity.class, ChatTestUtil.nextStarted()).setup().get();
        ChatTestUtil.idle();
        View first = edit.getSupportFragmentManager().findFragmentById(binder.R.id.fragment_container).getView();
        EditText name = first.findViewById(mep.R.id.action_name);
        assertEquals("Buy milk", name.getText().toString());
        name.setText("Buy oat milk");
        first.findViewById(mep.R.id.action_due_date).performClick();
        ChatTestUtil.idle();
        ((DatePickerDialog) edit.getSupportFragmentManager().findFragmentByTag("DUE_DATE_PICKER")).getView()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ChatTestUtil.idle();
        ((TimePickerDialog) edit.getSupportFragmentManager().findFragmentByTag("REMIND_TIME_PICKER_DLG")).getView()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        ChatTestUtil.idle();
        shadowOf(edit).clickMenuItem(mep.R.id.action_menu_next);
        ChatTestUtil.idle();
        RecyclerView roles = edit.getSupportFragmentManager().findFragmentById(binder.R.id.fragment_container).getView()
                .findViewById(binder.R.id.action_assignees_role_list);
        roles.measure(0, 0);
        roles.layout(0, 0, 1000, 1000);
        roles.getChildAt(0).findViewById(binder.R.id.layout_select).performClick();
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra("contact", ContactInfo.fromUserObject(member(groceries, bob)))
                .putExtra("is_board_member", true));
        ChatTestUtil.idle();
        shadowOf(edit).clickMenuItem(831);
        ChatTestUtil.idle();
        shadowOf(edit).clickMenuItem(binder.R.id.menu_send);
        ChatTestUtil.idle();

        assertTrue(edit.isFinishing());
        List<TodoItem> todos = ChatTestUtil.todos(groceries.getBoardId());
        assertEquals(1, todos.size());
        assertEquals("Buy oat milk", todos.get(0).getName());
        assertTrue(todos.get(0).getDueDate() > 0);
        details.finish();
    }

    private static BoardUser member(UserBinder chat, String email) {
        for (BoardUser m : new Board(chat.getBoardId()).getMembers()) {
            if (email.equals(m.getEmail())) {
                return m;
            }
        }
        throw new AssertionError("no member " + email);
    }

    private static List<String> names(UserBinder chat) {
        List<String> out = new ArrayList<>();
        for (TodoItem t : ChatTestUtil.todos(chat.getBoardId())) {
            out.add(t.getName());
        }
        return out;
    }
}
