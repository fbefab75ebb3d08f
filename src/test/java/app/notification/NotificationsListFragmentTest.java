package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import app.client.SdkClient;
import app.model2.UserBinder;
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

/** Issue 6, job 3: another account invites me into its chat; the notification shows in my list and I dismiss it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsListFragmentTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void invitationFromAnotherAccountShowsAndIsDismissed() throws Exception {
        String other = ChatsetTestUtil.signUp("Nora", "Host");
        String me = ChatsetTestUtil.signUp("Nick", "Guest");
        String chat = "Launch plan " + System.nanoTime();
        ChatsetTestUtil.signIn(other);
        UserBinder theirs = ChatsetTestUtil.createGroupChat(chat);
        ChatsetTestUtil.invite(theirs, me);
        SdkClient.getInstance().clearSession();

        // Signed in, a tap on the notification opens the list as MEPNotificationActivity does.
        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        FragmentNavigator.navigateToFragmentWithTitle(window, Navigator.getActivityClass(8),
                NotificationsListFragment.class.getName(), null, NotificationsListFragment.class.getSimpleName());
        Intent open = ChatsetTestUtil.nextStarted();
        Activity list = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(open.getComponent().getClassName()), open)
                .setup().get();
        ChatsetTestUtil.idle();
        View row = HomeTestUtil.shown(list, chat);
        assertNotNull("the invitation is listed", row);

        // Its context menu's Delete dismisses it.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(list);
        row.createContextMenu(menu);
        assertEquals("Delete", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        ChatsetTestUtil.idle();
        assertNull("dismissed", HomeTestUtil.shown(list, chat));
    }
}
