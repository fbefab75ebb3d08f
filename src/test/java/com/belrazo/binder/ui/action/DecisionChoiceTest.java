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
 * Issue 28 job 3: Tina makes decisions with their choices typed on the new-decision screen; Bob opens each from the chat and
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
