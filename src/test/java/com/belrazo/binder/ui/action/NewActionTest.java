package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.client.SdkClient;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.res.ViewIds2;
import app.model2.WorkflowStep;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import contact.FeedRecord;
import integration.api.JumioApi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 10 job 1: create each kind of action NewActionActivity offers, with an assignee and a due date; a missing title is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class NewActionTest {
    private Application app;

    @Before
    public void signOut() {
        app = RuntimeEnvironment.getApplication();
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void eachKindWithAssigneeAndDueDateShowsInTheChat() {
        String bob = ChatTestUtil.signUp("Bob");
        String cleo = ChatTestUtil.signUp("Cleo");
        String tina = ChatTestUtil.signUp("Tina");
        SdkClient.getInstance().clearSession();
        Activity main = com.belrazo.mepwl.SignInSteps.signInToMainWindow(tina, "Secret123!"); // a meet request reads her account
        UserBinder chat = ChatTestUtil.createChat("Deals", bob, cleo);
        ActionFlows.create(chat, 10, null, "Approve budget", bob);
        ActionFlows.create(chat, 20, null, "Read the terms", bob);
        ActionFlows.create(chat, 30, null, "Send your ID", bob, cleo); // an uploader and a reviewer
        ActionFlows.create(chat, 40, null, "Pick a meeting time", bob);
        ActionFlows.create(chat, 78, null, "Sync the CRM", bob);
        ActionFlows.create(chat, 78, JumioApi.class, "Verify identity", bob);
        ActionFlows.create(chat, 79, null, "Sign the lease", bob);
        ActionFlows.create(chat, 80, null, "Choose a plan", bob);

        Activity screen = ChatTestUtil.openChat(chat);
        ListView list = ActionFlows.findList(screen.getWindow().getDecorView());
        List<String> titles = new ArrayList<>();
        String bobId = ActionJobs.member(chat.getBoardId(), bob).getUserId();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            Transaction t = item instanceof FeedRecord ? ((FeedRecord) item).getFeed().getTransaction() : null;
            if (t == null) {
                continue; // not an action's row
            }
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(ViewIds2.subtitleText)).getText().toString());
            assertTrue(t.getTitle(), t.getExpirationDate() > 0);
            assertEquals(t.getTitle(), bobId, t.getSteps().get(0).getAssigneeId());
        }
        main.finish();
        assertEquals(Arrays.asList("Approve budget", "Read the terms", "Send your ID", "Pick a meeting time",
                "Sync the CRM", "Verify identity", "Sign the lease", "Choose a plan"), titles);
    }

    @Test
    public void missingTitleIsRefused() {
        ChatTestUtil.signUp("Una");
        UserBinder chat = ChatTestUtil.createChat("Plans");
        Intent intent = NewActionActivity.Companion.createIntent(app, chat.getBoardId(), 10,
                new WorkflowStep(chat.getBoardId(), ""), 0, null);
        NewActionActivity a = Robolectric.buildActivity(NewActionActivity.class, intent).setup().get();
        Fragment first = ActionFlows.current(a);
        MenuItem next = shadowOf(a).getOptionsMenu().findItem(mep.R.id.action_menu_next);
        assertFalse(next.isEnabled());
        ((EditText) first.getView().findViewById(mep.R.id.action_name)).setText("   ");
        assertFalse(next.isEnabled());
        ((EditText) first.getView().findViewById(mep.R.id.action_name)).setText("Approve it");
        assertTrue(next.isEnabled());
        ((EditText) first.getView().findViewById(mep.R.id.action_name)).setText("");
        assertFalse(next.isEnabled());
        assertSame(first, ActionFlows.current(a));
    }
}
