/*
 * Exercises the mentions list against data created on the server. mention signs up a second
 * account, has it create a chat with the user, post one message that names the user as a mentioned
 * member, and post 22 later messages. openMentions clears that session, signs the user in through
 * the main window, shows MentionsListFragment in a stack activity and builds that activity from
 * the started intent. The tests dismiss one mention through its row's context menu, dismiss all
 * through the toolbar button and its confirmation, or open each mention and check that the chat
 * shows the mentioned message whole within its list, or a not-found warning when the message was
 * deleted.
 */
package mention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.StringRes;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import mep.ViewIds;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Another account @mentions me in a chat; the mention is listed and I dismiss it. A
 * mention opens its chat at its message, or warns that the message is gone. Scrolled to the message, with
 * 20 or more messages after it.
 */
@RunWith(RobolectricTestRunner.class)
public class MentionsListFragmentTest {

    @Before
    public void signOut() {
        // Each test signs up its own accounts, so it must start with no session.
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void mentionIsListedAndDismissed() throws Exception {
        String me = ChatsetTestUtil.signUp("Ivo", "Mentioned");
        // The nanoTime suffix keeps the chat name unique, so the lookup of "Mention in: " plus the
        // name finds only this run's mention.
        String chat = "Draft review " + System.nanoTime();
        mention(me, chat);
        Activity list = openMentions(me);
        View title = HomeTestUtil.shown(list, "Mention in: " + chat);
        assertNotNull("the mention is listed", title);

        // Its context menu's Dismiss removes it.
        View row = title;
        // Climbs from the title to the RecyclerView's direct child, which is the row the context
        // menu is built for.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        ((RecyclerView) row.getParent()).showContextMenuForChild(row);
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(list);
        row.createContextMenu(menu);
        list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
        ChatsetTestUtil.idle();
        // Once dismissed, the row's title is no longer shown.
        assertNull("dismissed", HomeTestUtil.shown(list, "Mention in: " + chat));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dismissAllInTheToolbarEmptiesTheList() throws Exception {
        String me = ChatsetTestUtil.signUp("Ivo", "Mentioned");
        String first = "Draft review " + System.nanoTime();
        String second = "Budget " + System.nanoTime();
        mention(me, first);
        mention(me, second);
        Activity list = openMentions(me);
        View root = ChatsetTestUtil.shot(list, "i52_mentions_two");
        assertNotNull(ChatsetTestUtil.onScreen(root, "Mention in: " + first));
        assertNotNull(ChatsetTestUtil.onScreen(root, "Mention in: " + second));

        Button dismissAll = root.findViewById(ViewIds.btn_dismiss_all);
        // The toolbar button's label is the dismiss_all string.
        assertEquals(list.getString(StringRes.dismiss_all), dismissAll.getText().toString());
        FlowJobs.tap(dismissAll);
        ChatsetTestUtil.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatsetTestUtil.idle();
        root = ChatsetTestUtil.shot(list, "i52_mentions_dismissed_all");
        // findText returns null when no view shows the text, so neither mention remains.
        assertNull(ChatsetTestUtil.findText(root, "Mention in: " + first));
        assertNull(ChatsetTestUtil.findText(root, "Mention in: " + second));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mentionOpensAtItsMessageOrWarnsItIsGone() throws Exception {
        String me = ChatsetTestUtil.signUp("Ivo", "Mentioned");
        String kept = "Kept review " + System.nanoTime();
        String kept2 = "Kept budget " + System.nanoTime();
        String gone = "Gone review " + System.nanoTime();
        mention(me, kept);
        mention(me, kept2);
        // Mara mentions me in a second chat, then deletes her message
        ChatsetTestUtil.signUp("Mara", "Poster");
        UserBinder theirs = ChatTestUtil.createChat(gone, me);
        app.interactor.FeedLoaderImpl comments = new app.interactor.FeedLoaderImpl();
        comments.markRead(new app.model2.Board(theirs.getBoardId()), null);
        java.util.List<app.model2.Feed> posted = new java.util.ArrayList<>();
        // The mentioned member is named in the list argument; the callback keeps the created feed
        // so that it can be deleted.
        comments.createComment("@Ivo Mentioned see the old draft", null, java.util.Collections.singletonList("Ivo Mentioned"),
                null, new app.interactor.ResultCallback<app.model2.Feed>() {
                    @Override
                    public void onCompleted(app.model2.Feed feed) {
                        posted.add(feed);
                    }
                });
        ChatsetTestUtil.idle();
        // Deleting the message leaves the mention in the list pointing at a message that is gone.
        comments.deleteComment(posted.get(0), null);
        ChatsetTestUtil.idle();

        // Each pass signs in afresh and opens a new list before tapping one mention.
        for (String chat : new String[]{kept, kept2, gone}) {
            Activity list = openMentions(me);
            HomeTestUtil.tapOnScreen(list, "Mention in: " + chat);
            Activity opened = agenda.MeetTestUtil.start(ChatsetTestUtil.nextStarted());
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the list scrolls to it
            ChatsetTestUtil.idle();
            android.app.Dialog warning = ShadowDialog.getLatestDialog();
            // A warning counts only if the latest dialog is showing and holds the not-found
            // string; the dialog from an earlier pass was dismissed, so it does not count.
            boolean warned = warning != null && warning.isShowing() && ChatsetTestUtil.findText(
                    warning.getWindow().getDecorView(), list.getString(com.belrazo.mepwl.R.string.MEP_FEED_NO_FOUND)) != null;
            SignInSteps.screenshot(warned ? warning.getWindow().getDecorView() : opened.getWindow().getDecorView(),
                    "i73_mention_" + chat.substring(0, 11).replace(' ', '_'));
            if (!chat.equals(gone)) {
                // The mentioned message's text as posted by mention().
                View message = ChatsetTestUtil.findText(opened.getWindow().getDecorView(), "@Ivo Mentioned see the draft");
                assertNotNull("at its message", message);
                View rows = message;
                // Climbs to the ListView that holds the chat's messages, the one that should be
                // scrolled to the message.
                while (!(rows instanceof android.widget.ListView)) {
                    rows = (View) rows.getParent();
                }
                android.graphics.Rect shown = new android.graphics.Rect();
                android.graphics.Rect bounds = new android.graphics.Rect();
                rows.getGlobalVisibleRect(bounds);
                // The message counts as fully in view only if its visible rect lies inside the
                // list's rect and is as tall as the message, so a row that is partly scrolled off
                // fails.
                org.junit.Assert.assertTrue("within the list", message.getGlobalVisibleRect(shown) && bounds.contains(shown)
                        && shown.height() == message.getHeight());
                org.junit.Assert.assertFalse("no warning", warned);
            } else {
                // The chat whose message was deleted must show the warning; it is dismissed so the
                // next pass starts without it.
                org.junit.Assert.assertTrue("warns the message is gone", warned);
                warning.dismiss();
            }
        }
    }

    /** Another account @mentions me in a new chat of that name. */
    private static void mention(String me, String chat) {
        // Signing up the poster makes it the current session, so the chat and the messages below
        // are that account's.
        ChatsetTestUtil.signUp("Mara", "Poster");
        UserBinder theirs = ChatTestUtil.createChat(chat, me);
        // The chat's send, as ChatPresenterImpl sends a message naming a member (the composer's
        // member list stays empty: MemberListUtils.reloadBinderMembers skips enabled members).
        app.interactor.FeedLoaderImpl comments = new app.interactor.FeedLoaderImpl();
        comments.markRead(new app.model2.Board(theirs.getBoardId()), null);
        comments.createComment("@Ivo Mentioned see the draft", null, java.util.Collections.singletonList("Ivo Mentioned"),
                null, null);
        // Twenty-two later messages push the mention past the first screen, so opening at it needs
        // a scroll.
        for (int i = 1; i <= 22; i++) { // the messages after it
            comments.createComment("Later note " + i, null, null, null, null);
        }
        ChatsetTestUtil.idle();
    }

    /** I sign in from the app's start and open my mentions. */
    private static Activity openMentions(String me) throws Exception {
        // Drops the poster's session so the mentioned user can sign in.
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        FragmentNavigator.showFragment(window, Navigator.getStackActivityClass(8), MentionsListFragment.class.getName(),
                null, "MentionsListFragment");
        Intent open = ChatsetTestUtil.nextStarted();
        // The intent gives the activity's class only by name; Class.forName turns it into a class
        // to build, with an unchecked cast.
        Activity list = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(open.getComponent().getClassName()), open)
                .setup().get();
        ChatsetTestUtil.idle();
        return list;
    }
}
