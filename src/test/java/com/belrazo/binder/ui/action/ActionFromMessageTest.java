package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import app.client.SdkClient;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import org.robolectric.RuntimeEnvironment;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the Chats tab: Tina posts a message in her chat with Bob, long-presses it and makes an approval of it from its menu
 * (entry 147, labelled with the "pin" string); the new action shows in the chat for her and for Bob, who taps its row
 * and approves it: the open details page shows it done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionFromMessageTest {
    @Rule
    public final LocalIntegration integration = new LocalIntegration();

    @Test
    public void approvalFromAMessageShowsInTheChatForBoth() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        String name = "Hall " + System.nanoTime();
        UserBinder chat = ChatTestUtil.createChat(name, bob);
        SdkClient.getInstance().clearSession();

        Activity tinas = openFromChats(tina, name);
        Intent started = fromMessage(tinas, "Book the hall for Friday", 147);
        assertEquals(NewActionActivity.class.getName(), started.getComponent().getClassName());
        ActionFlows.createFrom(started, chat, 10, "Approve the hall", bob);
        SignInSteps.idle();
        SignInSteps.screenshot(tinas, "i28-action-from-message-tina");
        ActionFlows.row(tinas, "Approve the hall");
        tinas.finish();
        SdkClient.getInstance().clearSession();

        // Bob taps the row and approves on the details page; the open page shows it done
        Activity bobs = openFromChats(bob, name);
        SignInSteps.screenshot(bobs, "i28-action-from-message-bob");
        ActionFlows.row(bobs, "Approve the hall").findViewById(ViewIds2.rootView).performClick();
        SignInSteps.idle();
        Activity details = Robolectric.buildActivity(MXStackActivity.class, SignInSteps.nextStarted()).setup().get();
        SignInSteps.idle();
        assertTrue(ChatTestUtil.texts(details.getWindow().getDecorView()).contains("In progress"));
        ActionFlows.button(details.getWindow().getDecorView(), "Approve").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the page shows the result badge for 3 s
        SignInSteps.screenshot(details, "i28-action-from-message-approved");
        List<String> texts = ChatTestUtil.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Completed") && !texts.contains("In progress"));
        assertNull(ActionFlows.button(details.getWindow().getDecorView(), "Approve"));
    }

    /**
     * Bob and Tina have the CRM app connected; Tina makes a CRM action for Bob from its template; Bob opens
     * the chat from the Chats tab and taps the action's row: its details show its button, not "disconnected".
     */
    @Test
    public void connectedIntegrationActionShowsItsButton() throws Exception {
        String bob = ChatTestUtil.signUp("Bob");
        IntegrationAppFormTest.authorize(integration, SdkClient.getInstance().getUserObjectId());
        ChatTestUtil.signUp("Tina");
        String auth = IntegrationAppFormTest.authorize(integration, SdkClient.getInstance().getUserObjectId());
        Transaction template = IntegrationAppFormTest.crmTemplate(ChatTestUtil.createChat("CRM apps"), auth);
        String name = "CRM " + System.nanoTime();
        UserBinder chat = ChatTestUtil.createChat(name, bob);
        ActionFlows.createFrom(NewActionActivity.Companion.createTransactionTemplateIntent(RuntimeEnvironment.getApplication(),
                chat.getBoardId(), 78, new WorkflowStep(chat.getBoardId(), ""), template, 0), chat, 78, "Update the contact", bob);
        SdkClient.getInstance().clearSession();

        Activity bobs = openFromChats(bob, name);
        ActionFlows.row(bobs, "Update the contact").findViewById(ViewIds2.rootView).performClick();
        SignInSteps.idle();
        Activity details = Robolectric.buildActivity(MXStackActivity.class, SignInSteps.nextStarted()).setup().get();
        ActionJobs.await(() -> ActionFlows.button(details.getWindow().getDecorView(), "Fill details") != null);
        SignInSteps.screenshot(details, "i28-integration-from-chat-row");
        List<String> texts = ChatTestUtil.texts(details.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Update the contact") && !texts.toString().contains("disconnected"));
    }

    /**
     * Tina makes an approval and an acknowledgement from two messages of her chat with Bob; each action row's
     * menu offers Delete (146); she deletes the acknowledgement (confirmed): it is gone from her chat and from Bob's, the approval kept.
     */
    @Test
    public void actionsFromMessagesOfferDelete() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        String name = "Rooms " + System.nanoTime();
        deleteOneOfTwo(ChatTestUtil.createChat(name, bob), tina, bob, "i82", who -> openFromChats(who, name));
    }

    /** The same in a workspace's chat (its board runs a workflow): an action made from a message is no step. */
    @Test
    public void workspaceChatActionsFromMessagesDeleted() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        String name = "Rooms ws " + System.nanoTime();
        deleteOneOfTwo(ActionFlows.workspace(name, bob), tina, bob, "i85", who -> {
            Activity project = FlowStepJobs.openFromChats(SignInSteps.signInToMainWindow(who, "Secret123!"), name);
            ((TabLayout) project.findViewById(ViewIds2.tabs)).getTabAt(0).view.performClick(); // its chat
            SignInSteps.idle();
            return project;
        });
    }

    /** Tina, in the chat that open shows, makes two actions from messages for Bob; she deletes the second from its row: gone for both. */
    private static void deleteOneOfTwo(UserBinder chat, String tina, String bob, String shot, Function<String, Activity> open) {
        SdkClient.getInstance().clearSession();
        Activity tinas = open.apply(tina);
        String[] titles = {"Approve room A", "Read room B rules"};
        for (int i = 0; i < 2; i++) { // menu 147: a new approval (10), 148: a new acknowledgement (20)
            ActionFlows.createFrom(fromMessage(tinas, "Room " + i, 147 + i), chat, 10 + 10 * i, titles[i], bob);
            FilesTestUtil.showLatest(tinas); // scrolled down to the new row
            row(tinas, titles[i]).performLongClick(); // the new row's menu
            SignInSteps.idle();
            SignInSteps.screenshot(tinas, shot + "-action-row-" + i);
            assertTrue("Delete offered: " + menuIds(shot + "-action-menu-" + i), menuIds(null).contains(146));
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        }
        row(tinas, titles[1]).performLongClick();
        SignInSteps.idle();
        HomeTestUtil.choosePopupItem(146);
        FlowJobs.tap(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        SignInSteps.idle();
        tinas.finish();
        for (String who : new String[]{tina, bob}) {
            SdkClient.getInstance().clearSession();
            Activity screen = open.apply(who);
            FilesTestUtil.showLatest(screen);
            assertNull("deleted action's row gone", ChatsetTestUtil.findText(screen.getWindow().getDecorView(), titles[1]));
            android.widget.ListView list = ActionFlows.findList(screen.getWindow().getDecorView());
            list.setSelection(list.getPositionForView(row(screen, titles[0]))); // the kept row shown from its title
            SignInSteps.screenshot(screen, shot + "-action-deleted-" + who.substring(0, 3));
            screen.finish();
        }
        SdkClient.getInstance().clearSession();
        Activity window = SignInSteps.signInToMainWindow(bob, "Secret123!"); // Bob's actions card: the kept one waits
        SignInSteps.screenshot(window, shot + "-action-deleted-bob-home");
        assertEquals("1", ((android.widget.TextView) window.findViewById(ViewIds2.summary_count)).getText().toString().replaceAll("\\D", ""));
        window.finish();
    }

    /** The chat row (its root) of the action of this title. */
    private static android.view.View row(Activity chat, String title) {
        android.view.View row = ChatsetTestUtil.findText(ActionFlows.findList(chat.getWindow().getDecorView()), title);
        while (row.getId() != ViewIds2.rootView) {
            row = (android.view.View) row.getParent();
        }
        return row;
    }

    /** The ids of the popup menu shown last; shot (when not null) scrolled to its last entries, laid out as on a screen. */
    private static List<Integer> menuIds(String shot) {
        android.view.View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.ListView items = HomeTestUtil.listIn(content);
        List<Integer> ids = new java.util.ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            ids.add(((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId());
        }
        if (shot != null) {
            items.scrollListBy(items.getHeight()); // its end (Delete is the last entry)
            SignInSteps.screenshot(content, shot);
        }
        return ids;
    }

    /** In the open chat: sends text, long-presses its message and chooses the menu's item; the screen that starts. */
    static Intent fromMessage(Activity chatScreen, String text, int menuItem) {
        ((EditText) chatScreen.findViewById(ViewIds2.et_message)).setText(text);
        FlowJobs.tap(chatScreen.findViewById(ViewIds2.btn_send));
        SignInSteps.idle();
        ChatsetTestUtil.findText(chatScreen.getWindow().getDecorView(), text).performLongClick();
        SignInSteps.idle();
        HomeTestUtil.choosePopupItem(menuItem);
        return SignInSteps.nextStarted();
    }

    /** From the launcher: signs in, taps the Chats tab, then the chat's row; the chat screen it starts. */
    static Activity openFromChats(String who, String chatName) {
        Activity window = SignInSteps.signInToMainWindow(who, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        SignInSteps.idle();
        HomeTestUtil.tapOnScreen(window, chatName);
        Intent chat = SignInSteps.nextStarted();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(OpenChat.ChatActivity.class, chat).setup().get();
        SignInSteps.idle();
        return screen;
    }
}
