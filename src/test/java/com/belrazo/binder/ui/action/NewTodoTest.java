package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.model2.Board;
import app.model2.WorkflowStep;
import contact.ContactInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 10 job 7: create a to-do in a chat. */
@RunWith(RobolectricTestRunner.class)
public class NewTodoTest {
    private Application app;

    @Before
    public void signOut() {
        app = RuntimeEnvironment.getApplication();
        SdkClient.getInstance().clearSession();
    }

    private Fragment current(NewActionActivity a) {
        ActionJobs.idle();
        return a.getSupportFragmentManager().findFragmentById(binder.R.id.fragment_container);
    }

    @Test
    public void createTodoInChat() {
        String bob = ActionJobs.signUp("Bob");
        ActionJobs.signUp("Tina");
        String chat = ActionJobs.newChat("Groceries", bob);
        // what BinderActionUtil.openNewTodo starts from the chat's add-step menu
        Intent intent = NewActionActivity.Companion.createIntent(app, chat, 200, new WorkflowStep(chat, ""), 0, null);
        NewActionActivity a = Robolectric.buildActivity(NewActionActivity.class, intent).setup().get();
        ((EditText) current(a).getView().findViewById(mep.R.id.action_name)).setText("Buy milk");
        shadowOf(a).clickMenuItem(mep.R.id.action_menu_next);

        // the assignee: pick Bob in the member chooser
        RecyclerView roles = current(a).getView().findViewById(binder.R.id.action_assignees_role_list);
        roles.measure(0, 0);
        roles.layout(0, 0, 1000, 1000);
        roles.getChildAt(0).findViewById(binder.R.id.layout_select).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent picked = new Intent().putExtra("contact", ContactInfo.fromUserObject(ActionJobs.member(chat, bob)))
                .putExtra("is_board_member", true);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, picked);
        shadowOf(a).clickMenuItem(831);
        assertEquals(ActionPreviewFragment.class, current(a).getClass());

        shadowOf(a).clickMenuItem(binder.R.id.menu_send);
        ActionJobs.idle();
        assertTrue(a.isFinishing());
        assertEquals("Buy milk", ActionJobs.todoNames(chat).get(0));
    }
}
