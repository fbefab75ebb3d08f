package app.todo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.action.ActionFlows;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.tabs.TabLayout;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A to-do made in a workspace, opened from its row in the workspace's chat by the requester and the assignee; the assignee completes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TodoDetailsTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void viewAndCompleteTodo() throws Exception {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder flow = ActionFlows.workspace("Groceries", bob);
        ActionFlows.create(flow, 200, null, "Buy milk", bob);
        // In an org that shows to-dos (its admin's setting), the to-do is in its assignee's My actions, dated
        // today, until completed
        app.client.LocalSdkClient server = (app.client.LocalSdkClient) app.client.SdkClient.getInstance();
        server.setOrgSetting("Show_Todo", true);
        try {
            assertEquals(app.util2.DateFormatter.formatDate(System.currentTimeMillis()) + " checked", HomeTestUtil.myActionTime(bob, "Buy milk", "i85-my-actions-todo"));
            complete(bob, flow);
            assertNull(HomeTestUtil.myActionTime(bob, "Buy milk", "i85-my-actions-todo-completed"));
        } finally {
            server.setOrgSetting("Show_Todo", false);
        }

        Activity tinas = open(tina, flow, "Buy milk"); // the requester sees it done
        SignInSteps.screenshot(tinas, "i28-todo-details-requester");
        List<String> texts = ChatTestUtil.texts(tinas.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Buy milk") && texts.contains("Completed"));
        tinas.finish();
    }

    /** A to-do of an ordinary chat, assigned to Bob: its row in his My actions opens it. */
    @Test
    public void aChatsTodoOpensFromMyActions() throws Exception {
        String bob = ChatTestUtil.signUp("Bob");
        ChatTestUtil.signUp("Tina");
        UserBinder chat = ChatTestUtil.createChat("Errands", bob);
        app.interactor.FeedLoaderImpl feeds = new app.interactor.FeedLoaderImpl(); // Tina writes a to-do for Bob (@Bob)
        feeds.initialize(new app.model2.Board(chat.getBoardId()), null);
        String bobsId = new app.model2.Board(chat.getBoardId()).getMembers().stream().filter(m -> bob.equals(m.getEmail())).findFirst().get().getUserId();
        feeds.createTodoItem("Buy bread", null, List.of(bobsId), null);
        ChatTestUtil.idle();
        app.client.LocalSdkClient server = (app.client.LocalSdkClient) app.client.SdkClient.getInstance();
        server.setOrgSetting("Show_Todo", true);
        try {
            Activity todo = HomeTestUtil.openMyAction(bob, "Buy bread");
            SignInSteps.screenshot(todo, "i85-my-actions-chat-todo-opens");
            List<String> texts = ChatTestUtil.texts(todo.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains("Buy bread") && texts.contains("Complete"));
            todo.finish();
        } finally {
            server.setOrgSetting("Show_Todo", false);
        }
    }

    /** A "New todo" (type 79) step: its assignee completes it on its page; the requester sees it done. */
    @Test
    public void newTodoStepIsCompletedByItsAssignee() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder flow = ActionFlows.workspace("Moving", bob);
        ActionFlows.create(flow, 79, null, "Pack the boxes", bob);

        ChatTestUtil.signIn(bob);
        Activity bobs = ActionFlows.openFromChat(flow, "Pack the boxes");
        View complete = ActionFlows.button(bobs.getWindow().getDecorView(), "Complete");
        assertTrue("no Complete button", complete != null);
        SignInSteps.screenshot(bobs, "i44-new-todo-assignee");
        complete.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS); // the result badge shows for 3 s
        SignInSteps.screenshot(bobs, "i44-new-todo-completed-assignee");
        List<String> texts = ChatTestUtil.texts(bobs.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Completed") && ActionFlows.button(bobs.getWindow().getDecorView(), "Complete") == null);
        bobs.finish();

        ChatTestUtil.signIn(tina);
        Activity tinas = ActionFlows.openFromChat(flow, "Pack the boxes");
        SignInSteps.screenshot(tinas, "i44-new-todo-completed-requester");
        texts = ChatTestUtil.texts(tinas.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Pack the boxes") && texts.contains("Completed"));
        tinas.finish();
    }

    /**
     * Tina, the workspace's owner, deletes two to-dos from its chat (long press, Delete,
     * confirm; Cancel keeps one): gone from the chat and the workspace's steps for both members.
     */
    @Test
    public void todoDeletedFromTheChatIsGoneForBoth() {
        String bob = ChatTestUtil.signUp("Bob");
        String tina = ChatTestUtil.signUp("Tina");
        UserBinder flow = ActionFlows.workspace("Groceries", bob);
        String[] todos = {"Buy milk", "Buy eggs"};
        for (String todo : todos) {
            ActionFlows.create(flow, 200, null, todo, bob);
        }

        FragmentActivity tinas = project(tina, flow);
        for (String todo : todos) {
            FlowStepJobs.row(steps(tinas), todo); // a step of the workspace
        }
        View chat = chat(tinas);
        delete(chat, "Buy milk", DialogInterface.BUTTON_NEGATIVE); // Cancel
        assertNotNull("kept on Cancel", ChatsetTestUtil.findText(chat, "Buy milk"));
        SignInSteps.screenshot(tinas, "i73-todo-kept-on-cancel");
        for (String todo : todos) {
            delete(chat, todo, DialogInterface.BUTTON_POSITIVE);
        }
        tinas.finish();
        for (String who : new String[]{tina, bob}) {
            FragmentActivity project = project(who, flow);
            String steps = FlowJobs.shown(steps(project));
            SignInSteps.screenshot(project, "i73-todos-deleted-steps-" + who.substring(0, 3));
            chat = chat(project);
            SignInSteps.screenshot(project, "i73-todos-deleted-chat-" + who.substring(0, 3));
            for (String todo : todos) {
                assertFalse(steps, steps.contains(todo));
                assertNull("to-do row gone", ChatsetTestUtil.findText(chat, todo));
            }
            project.finish();
        }
    }

    /** A comment typed on the to-do's page and cleared again leaves the page's add-file button. */
    @Test
    public void addFileButtonStaysAfterACommentIsTypedAndCleared() {
        String bob = ChatTestUtil.signUp("Bob");
        UserBinder flow = ActionFlows.workspace("Errands", bob);
        ActionFlows.create(flow, 200, null, "Post the letter", bob);
        Activity bobs = open(bob, flow, "Post the letter");
        View add = bobs.findViewById(ViewIds2.textButton);
        assertTrue("shown at first", add.isShown());
        android.widget.TextView input = bobs.findViewById(ViewIds2.inputText);
        input.setText("On it");
        input.setText("");
        ChatTestUtil.idle();
        assertTrue("shown again", add.isShown());
        bobs.finish();
    }

    /** Bob attaches letter.pdf on his to-do's page (add, Files): the page lists it, and it is among the workspace's files under its own name. */
    @Test
    public void fileAttachedOnTheToDoPageKeepsItsName() throws Exception {
        String bob = ChatTestUtil.signUp("Bob");
        UserBinder flow = ActionFlows.workspace("Errands", bob);
        ActionFlows.create(flow, 200, null, "Post the letter", bob);
        Activity bobs = open(bob, flow, "Post the letter");
        bobs.findViewById(ViewIds2.textButton).performClick();
        ChatTestUtil.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0); // Files
        ChatTestUtil.idle();
        java.io.File file = new java.io.File(bobs.getCacheDir(), "letter.pdf");
        java.nio.file.Files.write(file.toPath(), "%PDF-1.4 letter".getBytes());
        org.robolectric.Shadows.shadowOf(bobs).receiveResult(org.robolectric.Shadows.shadowOf(bobs).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        ChatTestUtil.idle();
        com.belrazo.binder.ui.pageview.FilesTestUtil.shot(bobs, "todo-file-attached");
        assertTrue("file listed on the to-do's page", com.belrazo.binder.ui.pageview.FilesTestUtil.onScreen(bobs.getWindow().getDecorView(), "letter.pdf"));
        bobs.finish();
        assertEquals(List.of("letter.pdf"), com.belrazo.binder.ui.pageview.FilesTestUtil.fileNames(flow));
    }

    /** Bob, the workspace's owner, comments on his to-do's page, long-presses the comment and adds a reaction. */
    @Test
    public void ownerCanReactToACommentOnAToDo() {
        String bob = ChatTestUtil.signUp("Bob");
        UserBinder flow = ActionFlows.workspace("Errands", bob);
        ActionFlows.create(flow, 200, null, "Post the letter", bob);
        Activity bobs = open(bob, flow, "Post the letter");
        ((android.widget.TextView) bobs.findViewById(ViewIds2.inputText)).setText("On it");
        bobs.findViewById(ViewIds2.sendButton).performClick();
        ChatTestUtil.idle();
        View comment = ChatsetTestUtil.findText(bobs.findViewById(ViewIds2.recycler_view), "On it");
        assertTrue("comment shown and long-pressed", comment != null && comment.getHeight() > 0 && comment.performLongClick());
        ChatTestUtil.idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        SignInSteps.screenshot(menu.getWindow().getDecorView(), "todo-comment-reaction-menu");
        List<String> items = ChatTestUtil.texts(menu.getListView());
        assertTrue(items.toString(), items.contains("Add reaction"));
        menu.getListView().performItemClick(null, items.indexOf("Add reaction"), 0);
        ChatTestUtil.idle();
        org.robolectric.Shadows.shadowOf(bobs).receiveResult(SignInSteps.nextStarted(), Activity.RESULT_OK,
                new android.content.Intent().putExtra(com.belrazo.binder.ui.emoji2.EmojiPickerActivity.EXTRA_EMOJI, "👍")); // the picker's choice
        ChatTestUtil.idle();
        SignInSteps.screenshot(bobs, "todo-comment-reaction");
        assertNotNull("reaction shown", ChatsetTestUtil.findText(bobs.findViewById(ViewIds2.recycler_view), "👍 1"));
        bobs.finish();
    }

    /** The assignee opens the to-do from the workspace's chat and taps Complete. */
    private static void complete(String bob, UserBinder flow) {
        Activity bobs = open(bob, flow, "Buy milk");
        bobs.findViewById(ViewIds2.btn_start).performClick(); // Complete
        ChatTestUtil.idle();
        SignInSteps.screenshot(bobs, "i28-todo-details-assignee-completed");
        assertTrue(ChatTestUtil.todos(flow.getBoardId()).get(0).isCompleted());
        bobs.finish();
    }

    /** A long press on the to-do's chat row, Delete, then this button of the confirmation. */
    private static void delete(View chat, String todo, int button) {
        View row = row(chat, todo);
        assertTrue("row shown", row.isShown() && row.getWidth() > 0 && row.getHeight() > 0);
        row.performLongClick();
        ChatTestUtil.idle();
        HomeTestUtil.choosePopupItem(108); // Delete
        FlowJobs.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
        ChatTestUtil.idle();
    }

    /** The user signs in from the launcher, opens the workspace from Chats, Tab chat, and taps the to-do's row: its details. */
    static Activity open(String who, UserBinder flow, String title) {
        FragmentActivity project = chat(who, flow);
        SignInSteps.screenshot(project, "i28-todo-row");
        row(project.getSupportFragmentManager().findFragmentById(ViewIds2.chat_container).requireView(), title).performClick();
        ChatTestUtil.idle();
        Activity details = Robolectric.buildActivity(MXStackActivity.class, SignInSteps.nextStarted()).setup().get();
        ChatTestUtil.idle();
        project.finish();
        return details;
    }

    /** The user signs in from the launcher, opens the workspace from Chats and its chat tab. */
    private static FragmentActivity chat(String who, UserBinder flow) {
        FragmentActivity project = project(who, flow);
        chat(project);
        return project;
    }

    /** The user signs in from the launcher and opens the workspace from Chats: its steps, the chat's tabs below. */
    private static FragmentActivity project(String who, UserBinder flow) {
        app.client.SdkClient.getInstance().clearSession();
        Activity window = SignInSteps.signInToMainWindow(who, "Secret123!");
        FragmentActivity project = (FragmentActivity) FlowStepJobs.openFromChats(window, flow.getName());
        window.finish();
        return project;
    }

    /** The workspace's chat tab tapped: the chat. */
    private static View chat(FragmentActivity project) {
        ((TabLayout) project.findViewById(ViewIds2.tabs)).getTabAt(0).view.performClick();
        ChatTestUtil.idle();
        return project.getSupportFragmentManager().findFragmentById(ViewIds2.chat_container).requireView();
    }

    /** The workspace's steps pane. */
    private static RecyclerView steps(FragmentActivity project) {
        return (RecyclerView) project.getSupportFragmentManager().findFragmentById(ViewIds2.ws_container).requireView();
    }

    /** The chat row that shows this title. */
    private static View row(View chat, String title) {
        View row = ChatsetTestUtil.findText(chat, title);
        while (row.getId() != ViewIds2.rootView) {
            row = (View) row.getParent();
        }
        return row;
    }
}
