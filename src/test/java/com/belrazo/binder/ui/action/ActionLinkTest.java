/*
 * Checks that a view link naming a chat's board id and one of its action ids, handed to the
 * link-handling activity, ends on that action's details page. Tina signs in and makes a workspace
 * with an action for Bob, and the action's id is read back from the server. Intents already
 * started are discarded. The link activity is then launched, and each screen it starts is built in
 * turn until none remains. The last one must be an MXStackActivity that holds an
 * ActionDetailsFragment whose texts include the action's title.
 */
package com.belrazo.binder.ui.action;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import app.client.SdkClient;
import app.protocol.Request;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A link naming another object: a portal's link to an action in a chat opens that action. */
@RunWith(RobolectricTestRunner.class)
public class ActionLinkTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** The next screen of the app started (system dialogs, such as the permission request, skipped). */
    private static Intent nextScreen() {
        // Drains the started-intent queue up to the first intent that names a component, skipping
        // implicit ones. It returns null once the queue is empty.
        for (Intent next = SignInSteps.nextStarted(); next != null; next = SignInSteps.nextStarted()) {
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    /** The id of the chat's first action, as the server lists it. */
    private static String firstAction(UserBinder chat) {
        // Asks for the board's transactions list; the callback keeps only the first entry's id.
        Request read = new Request("RETRIEVE_LIST");
        read.setRequestId("read-actions");
        read.setBinderId(chat.getBoardId());
        read.addParam("property", "transactions");
        String[] id = new String[1];
        SdkClient.getInstance().sendRequest(read, (response, message) ->
                id[0] = response.getData().getList("transactions").get(0).getString("id"));
        // Idling lets the main looper deliver the response, so id[0] is set before it is returned.
        // It stays null if no response arrives.
        SignInSteps.idle();
        return id[0];
    }

    /** Starts the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            // The class comes from the intent's component name; an unknown name fails the test as
            // an AssertionError.
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            SignInSteps.idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void actionLinkOpensTheAction() {
        String bob = account("bob", "Secret123!");
        signInToMainWindow(account("tina", "Secret123!"), "Secret123!");
        UserBinder chat = ActionFlows.workspace("Deals", bob);
        ActionFlows.create(chat, 10, null, "Approve budget", bob);
        String action = firstAction(chat);
        // Empties the queue of intents started during setup, so that nextScreen sees only the
        // screens the link causes.
        while (SignInSteps.nextStarted() != null) { }

        // the portal SignInSteps signs in to
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://acme.example.com/?action=view&id=" + chat.getBoardId() + "&transaction_id=" + action));
        // Only the activity's setup is run; the screens it starts are read from the started-intent
        // queue below.
        Robolectric.buildActivity(MoxoSchemeActivity.class, view).setup();
        SignInSteps.idle();

        Intent opened = nextScreen();
        assertNotNull("a screen opened", opened);
        Activity screen = start(opened);
        // A started screen may itself start another, so the chain is followed and the last screen
        // built is kept.
        for (Intent next = nextScreen(); next != null; next = nextScreen()) {
            screen = start(next);
        }
        // the action's details page, with what it asks of its assignee
        assertEquals(MXStackActivity.class, screen.getClass());
        assertTrue(((MXStackActivity) screen).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ActionDetailsFragment));
        ChatTestUtil.layout(screen);
        List<String> texts = ChatTestUtil.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Approve budget"));
    }
}
