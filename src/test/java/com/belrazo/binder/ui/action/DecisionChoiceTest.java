package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Tina makes decisions with their choices typed on the new-decision screen; Bob opens each from the chat and
 * picks a choice; Tina sees the choice made. A decision with no choice can't go on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecisionChoiceTest {
    @Rule
    public final ShownActivities shown = new ShownActivities();

    @Test
    public void assigneePicksAChoice() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ChatTestUtil.createChat("Plans", bob);
        String[][] decisions = {{"Pick a plan", "Plan A", "Plan B"}, {"Pick a venue", "Oslo", "Bergen", "Tromso"}};
        for (String[] d : decisions) {
            // no tap makes one: no add-step row opens 80 and the content library never lists an 80 template
            // (ContentLibraryPresenter's type table), so the test starts the decision screens by their intent
            ActionFlows.createFrom(NewActionActivity.Companion.createIntent(org.robolectric.RuntimeEnvironment.getApplication(),
                    chat.getBoardId(), 80, new app.model2.WorkflowStep(chat.getBoardId(), ""), 0, null), chat, 80, d[0], a -> {
                View next = a.getWindow().getDecorView();
                assertFalse("no choice yet", shadowOf(a).getOptionsMenu().findItem(mep.R.id.action_menu_next).isEnabled());
                for (int i = 1; i < d.length; i++) {
                    if (i > 2) {
                        ActionFlows.button(next, "Add a choice").performClick();
                    }
                    choice(next, "Choice " + i).setText(d[i]);
                }
                ActionJobs.shot(a, "i28-decision-new");
            }, bob);
        }

        ChatTestUtil.signIn(bob);
        for (String[] d : decisions) {
            Activity bobs = ActionFlows.openFromChat(chat, d[0]);
            shown.add(bobs);
            ActionFlows.button(bobs.getWindow().getDecorView(), d[d.length - 1]).performClick();
            ActionJobs.idle();
            ActionFlows.confirm();
            ActionJobs.shot(bobs, "i28-decision-picked");
        }

        ChatTestUtil.signIn(tina);
        for (String[] d : decisions) {
            Activity tinas = ActionFlows.openFromChat(chat, d[0]);
            shown.add(tinas);
            ActionJobs.shot(tinas, "i28-decision-requester");
            assertTrue(ChatTestUtil.texts(tinas.getWindow().getDecorView()).contains(d[d.length - 1]));
        }
    }

    /** A decision edited from its details (a new name) shows its due date and assignee in the editor and keeps its due date. */
    @Test
    public void anEditedDecisionKeepsItsDueDate() {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        UserBinder chat = ChatTestUtil.createChat("Trips", bob);
        for (String[] d : new String[][]{{"Pick a city", "Pick a city by May", "Oslo", "Bergen"}, {"Pick a hotel", "Pick a hotel now", "Grand", "Plaza"}}) {
            ActionFlows.createFrom(NewActionActivity.Companion.createIntent(org.robolectric.RuntimeEnvironment.getApplication(),
                    chat.getBoardId(), 80, new app.model2.WorkflowStep(chat.getBoardId(), ""), 0, null), chat, 80, d[0], a -> {
                choice(a.getWindow().getDecorView(), "Choice 1").setText(d[2]);
                choice(a.getWindow().getDecorView(), "Choice 2").setText(d[3]);
            }, bob);
            Activity details = ActionFlows.openFromChat(chat, d[0]);
            String due = dueShown(details);
            shadowOf(details).clickMenuItem(1037); // Edit
            ActionFlows.confirm();
            android.content.Intent editor = shadowOf(details).getNextStartedActivity();
            details.finish();
            ActionFlows.send(ActionFlows.preview(editor, chat, d[1], false, a -> { // no assignee picked: the decision's own
                ActionJobs.shot(a, "i74-decision-editor");
                View first = ActionFlows.current(a).requireView();
                assertFalse(((android.widget.TextView) first.findViewById(mep.R.id.action_due_date)).getText().toString().isEmpty());
            }), 80);
            Activity changed = ActionFlows.openFromChat(chat, d[1]);
            shown.add(changed);
            ActionJobs.shot(changed, "i74-decision-edited-" + d[2]);
            assertTrue(due, !due.isEmpty() && due.equals(dueShown(changed)));
        }
    }

    /** The due date the details page shows ("" without one). */
    private static String dueShown(Activity details) {
        android.widget.TextView time = details.findViewById(mep.R.id.time);
        return time != null && time.isShown() ? time.getText().toString() : "";
    }

    /** The shown input whose hint is this. */
    private static EditText choice(View v, String hint) {
        if (v instanceof EditText && v.isShown() && hint.contentEquals(((EditText) v).getHint())) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = choice(((ViewGroup) v).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
