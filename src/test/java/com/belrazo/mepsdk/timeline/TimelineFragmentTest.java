/*
 * Tests for the chats tab of the main window, each starting signed out through the shared
 * SdkClient session. The first test makes two accounts and one chat for each, signs in through the
 * sign-in screens, and checks that both chats are listed with the newer one on top. It then
 * archives the other account's chat, opens the archived list from the mode menu, unarchives the
 * chat there and checks it is back in the chats. The other two tests rebuild a screen as a
 * rotation would: the main window keeps its chats title, and the archived list still closes by its
 * toolbar back arrow.
 */
package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

/**
 * The chats tab lists this and another account's chats, newest first; archive one, see it archived
 * (no empty-list texts beside it), unarchive it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TimelineFragmentTest {

    /**
     * Runs before each test, so no session left by an earlier test decides which account the
     * sign-up and sign-in helpers act as.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void listsChatsNewestFirstAndArchivesOne() {
        String other = ChatsetTestUtil.signUp("Olga", "Other");
        String me = ChatsetTestUtil.signUp("Mia", "Me");
        // The nanoTime suffix makes each title unique, so lookups by text match only the chats
        // made here.
        String theirs = "Their plan " + System.nanoTime();
        String mine = "My notes " + System.nanoTime();
        // The other account makes its chat first and invites me, so that chat reaches my list too.
        ChatsetTestUtil.signIn(other);
        UserBinder theirChat = ChatsetTestUtil.createGroupChat(theirs);
        ChatsetTestUtil.invite(theirChat, me);
        ChatsetTestUtil.signIn(me);
        // Made after theirChat, so this is the newest chat and must sit on top.
        ChatsetTestUtil.createGroupChat(mine);
        // Signed out again, so the sign-in below goes through the app's own screens.
        SdkClient.getInstance().clearSession();

        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        BottomNavigationView tabs = window.findViewById(R.id.signin_main_tabs);
        // setSelectedItemId takes the menu item's id, not its position; 1 is the chats tab's id
        // here.
        tabs.setSelectedItemId(1);
        // Lets the tab switch and the list load before the rows are looked up.
        ChatsetTestUtil.idle();
        assertNotNull("my chat listed", HomeTestUtil.shown(window, mine));
        assertNotNull("their chat listed", HomeTestUtil.shown(window, theirs));
        // A smaller top means higher on screen; mine was created later, so its top must be the
        // smaller.
        assertTrue("newest first", HomeTestUtil.top(HomeTestUtil.shown(window, mine))
                < HomeTestUtil.top(HomeTestUtil.shown(window, theirs)));

        // Archive their chat, as the chat's settings do.
        new UserBinderInteractorImpl().markBindersArchived(Collections.singletonList(theirChat.getBoardId()), true,
                false, false, new ResultCallback<List<String>>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        // If the archive call reports an error, this ends the test with the error
                        // code and message.
                        throw new AssertionError("archive: " + errorCode + " " + message);
                    }
                });
        // Runs the pending main-thread work so the list reflects the archive before the check.
        ChatsetTestUtil.idle();
        assertNull("archived chat leaves the list", HomeTestUtil.shown(window, theirs));

        // The mode menu's last entry opens the archived chats.
        HomeTestUtil.tapAround(window.findViewById(ViewIds2.mode_title));
        // The tap on the mode title opened a popup; the latest popup window is that menu.
        PopupWindow menu = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = HomeTestUtil.listIn(menu.getContentView());
        // Each entry is matched by the string form of its adapter item, not by position; the
        // matching one is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if ("Archived conversations".equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items, i, i);
            }
        }
        ChatsetTestUtil.idle();
        // Robolectric only records the started intent, so the test checks its target and builds
        // that screen itself.
        Intent next = ChatsetTestUtil.nextStarted();
        assertEquals(ArchivedConversationsActivity.class.getName(), next.getComponent().getClassName());
        ArchivedConversationsActivity archived = ChatsetTestUtil.start(ArchivedConversationsActivity.class, next);
        assertNotNull("listed as archived", HomeTestUtil.shown(archived, theirs));
        // My own chat was never archived, so it must not be listed here.
        assertNull(HomeTestUtil.shown(archived, mine));
        // With a row listed, no "empty" texts; the one action button (the toolbar's) says its word
        com.belrazo.binder.ui.pageview.FilesTestUtil.layOutScreen(archived);
        assertNotNull(HomeTestUtil.onScreen(archived, theirs));
        // With a row listed, the empty-list title must not appear.
        assertNull(HomeTestUtil.onScreen(archived, archived.getString(R.string.unarchived_empty_title)));
        assertNotNull(HomeTestUtil.onScreen(archived, archived.getString(R.string.selection_action)));
        SignInSteps.screenshot(archived, "archived_list");

        // Check it and take it out of the archive.
        HomeTestUtil.tapRow(archived, theirs);
        // Taps the toolbar's action button for the checked row, which opens a confirmation dialog.
        HomeTestUtil.tapAround(archived.findViewById(R.id.selection_action_button));
        SignInSteps.screenshot(archived, "archived_selected");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatsetTestUtil.idle();
        // The archived list no longer holds it (its screen closes), the chats list does
        assertTrue("the archived list closes", archived.isFinishing());
        // The first main window is still live, so its chats list must now show the chat again.
        assertNotNull("back in the chats", HomeTestUtil.onScreen(window, theirs));
    }

    /** On the chats tab, the window made again (a rotation) still shows the chats' title, its mode menu. */
    @Test
    public void chatsTitleStaysWhenTheWindowIsMadeAgain() {
        // Makes an account and signs out again, returning its email for the sign-in below.
        String me = SignInSteps.account("Rio", "Secret123!");
        androidx.fragment.app.FragmentActivity signIn = SignInSteps.openSignedOut();
        SignInSteps.choosePortal(signIn);
        SignInSteps.logIn(signIn, me, "Secret123!");
        // The controller is kept so the same screen can be recreated below.
        org.robolectric.android.controller.ActivityController<MainActivity> main =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, SignInSteps.nextStarted()).setup();
        ((BottomNavigationView) main.get().findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        ChatsetTestUtil.idle();
        // The title is read before recreation so the rebuilt window can be checked for the same
        // text.
        String title = ((android.widget.TextView) main.get().findViewById(ViewIds2.mode_title)).getText().toString();

        // recreate() tears the activity down and builds a new instance, as a rotation does; later
        // checks use that instance.
        MainActivity window = main.recreate().get();
        ChatsetTestUtil.idle();
        SignInSteps.screenshot(window, "i95_chats_title_made_again");
        assertNotNull("the chats title shows", HomeTestUtil.onScreen(window, title));
        // Finishing the window and idling lets its teardown run inside this test.
        window.finish();
        ChatsetTestUtil.idle();
    }

    /** The archived chats, turned (made again) and then left by the toolbar's back arrow: the screen closes. */
    @Test
    public void archivedChatsCloseByTheirBackArrowAfterTurning() {
        String me = ChatsetTestUtil.signUp("Rae", "Turner");
        // Signed out so the sign-in below starts from the app's signed-out state.
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        ChatsetTestUtil.idle();
        // Opens the mode menu; the loop below clicks its archived entry, as in the first test.
        HomeTestUtil.tapAround(window.findViewById(ViewIds2.mode_title));
        ListView items = HomeTestUtil.listIn(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if ("Archived conversations".equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items, i, i);
            }
        }
        ChatsetTestUtil.idle();
        // setup() then recreate() rebuilds the archived screen once, as turning the device would.
        ArchivedConversationsActivity archived = org.robolectric.Robolectric
                .buildActivity(ArchivedConversationsActivity.class, ChatsetTestUtil.nextStarted()).setup().recreate().get();
        ChatsetTestUtil.idle();
        SignInSteps.screenshot(archived, "archived_turned");
        androidx.appcompat.widget.Toolbar bar = archived.findViewById(R.id.unarchived_binders_toolbar);
        // Taps every ImageButton child of the toolbar; the back arrow is one.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) { // the back arrow
                HomeTestUtil.tapAround(bar.getChildAt(i));
            }
        }
        assertTrue("the archived list closes", archived.isFinishing());
    }
}
