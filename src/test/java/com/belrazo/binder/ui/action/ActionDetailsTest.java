/*
 * A Robolectric test of approving an action. Two users sign up, and ActionFlows builds a kind-10
 * action in a workspace that has Bob as its only assignee. Bob opens it from the chat, checks that
 * it is in progress and taps Approve. After the main looper runs, the same page must show it done.
 * Then Tina, who is not an assignee, opens the same action and must see it as completed and
 * approved.
 */
package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.time.Duration;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The assignee opens an action from the chat and approves it; the open page shows it done
 * at once (no longer "In progress", no Approve); the requester sees it done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionDetailsTest {
    /**
     * Each activity the test opens is added to this rule.
     */
    @Rule
    public final ShownActivities shown = new ShownActivities();

    @Test
    public void assigneeApprovesAndTheOpenPageShowsItDone() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder chat = ActionFlows.workspace("Deals", bob);
        // The null is the service argument, which create never reads; kind 10 is at index 0 of
        // ROW_KINDS, so the first add-step row is tapped.
        ActionFlows.create(chat, 10, null, "Approve budget", bob);

        // openFromChat signs in again as whoever is signed in now, so this decides whose details
        // open.
        ChatTestUtil.signIn(bob);
        Activity details = ActionFlows.openFromChat(chat, "Approve budget");
        shown.add(details);
        // Checked before approving, so the later absence of "In progress" shows a change and not a
        // page that never had it.
        assertTrue(ChatTestUtil.texts(details.getWindow().getDecorView()).contains("In progress"));
        // button returns null when no shown Approve button exists, so this throws if Bob is not
        // offered Approve.
        ActionFlows.button(details.getWindow().getDecorView(), "Approve").performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the page shows the result badge for 3 s
        ActionJobs.shot(details, "i28-approved-open-page");
        List<String> texts = ChatTestUtil.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Completed"));
        assertFalse(texts.toString(), texts.contains("In progress"));
        // A null here means no shown Approve button is left on the page.
        assertNull(ActionFlows.button(details.getWindow().getDecorView(), "Approve"));

        // openFromChat clears the session and signs in the current user, so the next page is
        // Tina's.
        ChatTestUtil.signIn(tina);
        Activity tinas = ActionFlows.openFromChat(chat, "Approve budget");
        shown.add(tinas);
        ActionJobs.shot(tinas, "i28-approved-requester");
        texts = ChatTestUtil.texts(tinas.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Completed") && texts.contains("Approved"));
    }
}
