/*
 * Tests the notifications list that an invitee sees. Nora signs up, Nick signs up, then Nora signs
 * in, creates group chats and invites Nick, and the session is cleared. Nick then signs in to the
 * main window and navigates to the list. The test takes the intent that was started and builds
 * that activity itself. Rows are found by their text, removed with the context menu's Delete or
 * cleared through a confirmation dialog. The fixed screen qualifiers and native graphics mode give
 * a set layout and real rendering for the screenshot.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import com.belrazo.mepwl.R;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import app.client.SdkClient;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Another account invites me into its chat; the notification shows in my list and I dismiss it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsListFragmentTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** Another account (Nora) invites me into her new chats; returns my email. */
    private static String invitedInto(String... chats) {
        // Nick must exist before Nora can invite him, so both sign up first.
        String other = ChatsetTestUtil.signUp("Nora", "Host");
        String me = ChatsetTestUtil.signUp("Nick", "Guest");
        // Signs in as Nora explicitly, so the chats and invitations come from her account.
        ChatsetTestUtil.signIn(other);
        for (String chat : chats) {
            ChatsetTestUtil.invite(ChatsetTestUtil.createGroupChat(chat), me);
        }
        // Clears Nora's session so that openList signs Nick in from no session.
        SdkClient.getInstance().clearSession();
        return me;
    }

    /** Signed in, a tap on the notification opens the list as MEPNotificationActivity does. */
    private static Activity openList(String me) throws Exception {
        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        // Navigation starts an activity. Under Robolectric the start is recorded, not launched, so
        // the intent is taken with nextStarted and the activity it names is built here.
        FragmentNavigator.navigateToFragmentWithTitle(window, Navigator.getActivityClass(8),
                NotificationsListFragment.class.getName(), null, NotificationsListFragment.class.getSimpleName());
        Intent open = ChatsetTestUtil.nextStarted();
        // setup takes the activity through create, start and resume, and the class is loaded by
        // the name the intent carries.
        Activity list = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(open.getComponent().getClassName()), open)
                .setup().get();
        // Drains the main looper so the notifications load before rows are searched.
        ChatsetTestUtil.idle();
        return list;
    }

    @Test
    public void invitationFromAnotherAccountShowsAndIsDismissed() throws Exception {
        // The nanoTime suffix keeps the title unique, so onScreen can only match this invitation.
        String chat = "Launch plan " + System.nanoTime();
        Activity list = openList(invitedInto(chat));
        View row = HomeTestUtil.onScreen(list, chat);
        assertNotNull("the invitation is listed", row);

        // Its context menu's Delete dismisses it.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        // An internal ContextMenuBuilder is built through reflection so the row's menu can be
        // created and used without a long press.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(list);
        row.createContextMenu(menu);
        // Delete must be the first item; performIdentifierAction runs it as a tap would.
        assertEquals("Delete", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        ChatsetTestUtil.idle();
        // After idle, the invitation's text must no longer be on screen.
        assertNull("dismissed", HomeTestUtil.onScreen(list, chat));
    }

    /** Clear, confirmed, empties the list; cancelled, it keeps it. */
    @Test
    public void clearEmptiesTheList() throws Exception {
        Activity list = openList(invitedInto("Road map", "Hiring"));
        assertNotNull(HomeTestUtil.onScreen(list, "Road map"));
        assertNotNull(HomeTestUtil.onScreen(list, "Hiring"));

        // The first tap on Clear is cancelled with the negative button, so both rows must stay.
        HomeTestUtil.tapOnScreen(list, list.getString(R.string.clear));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ChatsetTestUtil.idle();
        // Checking one row is enough to show that the cancel cleared nothing.
        assertNotNull("kept", HomeTestUtil.onScreen(list, "Road map"));

        // The second tap is confirmed with the positive button, which must empty the list.
        HomeTestUtil.tapOnScreen(list, list.getString(R.string.clear));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatsetTestUtil.idle();
        // The screenshot is taken after clearing, before the assertions, so it records the screen
        // even if they fail.
        SignInSteps.screenshot(list, "notifications_cleared");
        assertNull("cleared", HomeTestUtil.onScreen(list, "Road map"));
        assertNull("cleared", HomeTestUtil.onScreen(list, "Hiring"));
        // Once both rows are gone, the empty-list text must be shown.
        assertNotNull(HomeTestUtil.onScreen(list, list.getString(R.string.notifications_empty)));
    }
}
