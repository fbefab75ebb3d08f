/*
 * Drives the sign-in flow and chat screens under Robolectric to check that listeners set on the
 * registry's delegate take over four taps: the chats tab's new-chat button, chat settings'
 * add-member button, a member row's Remove, and a workspace meetings page's Call now. Each test
 * registers a Callback that appends to a local list, performs the tap and idles, then compares the
 * list's toString with the expected calls and checks that no built-in activity, dialog or call
 * followed. @Before clears the session, and @After sets all four listeners back to null so that
 * listeners set here do not carry into the next test.
 */
package livechat;

import static com.belrazo.mepwl.SignInSteps.account;
import static com.belrazo.mepwl.SignInSteps.idle;
import static com.belrazo.mepwl.SignInSteps.nextStarted;
import static com.belrazo.mepwl.SignInSteps.screenshot;
import static com.belrazo.mepwl.SignInSteps.signInToMainWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import api.ChatMember;
import app.chat.ChatMemberImpl;
import app.client.SdkClient;
import app.interactor.Callback;
import app.invite.InviteContactsFragment;
import app.model2.UserBinder;
import app.res.AppRegistry;
import app.res.ViewIds2;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A host app's listeners, set on the delegate before the user's taps, take the new-chat button and a chat's
 * add-member button; with none set, the built-in screens show. Chat settings open from a long press on the chat's row.
 * The host's remove listener takes a member row's Remove; its call-now listener takes a workspace's Call now.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostListenersTest {
    @Before
    public void signOut() {
        // Each test signs up or signs in by itself, so it must start with no session left from an
        // earlier test.
        SdkClient.getInstance().clearSession();
    }

    @After
    public void dropListeners() {
        // The delegate is shared by the whole run, and null is the state in which the built-in
        // screens show; the second test also relies on that state when it clears its listeners
        // partway through.
        AppRegistry.getDelegate().setNewChatButtonListener(null);
        AppRegistry.getDelegate().setAddChatMemberListener(null);
        AppRegistry.getDelegate().setRemoveChatMemberListener(null);
        AppRegistry.getDelegate().setCallNowListener(null);
    }

    @Test
    public void hostRemoveListenerTakesAMemberRowsRemove() {
        // The nanoTime suffix gives the guest a surname unique to this run, so the row found by
        // its display name belongs to this test's guest and to no other.
        String last = "Guest" + System.nanoTime();
        // The value signUp returns is what the remove listener later reports through getEmail, so
        // the final assertion compares against it directly.
        String bea = ChatsetTestUtil.signUp("Bea", last);
        // The host account is passed to settingsFromList below to open the chat's settings from
        // its chat list.
        String al = ChatsetTestUtil.signUp("Al", "Host");
        String name = "Host team " + System.nanoTime();
        ChatsetTestUtil.invite(ChatsetTestUtil.createGroupChat(name), bea);
        List<String> heard = new ArrayList<>();
        AppRegistry.getDelegate().setRemoveChatMemberListener(new Callback<ChatMember>() {
            @Override
            public void onSuccess(ChatMember member) {
                // The callback receives the API's ChatMember; the cast to ChatMemberImpl reaches
                // the email that is compared with the signUp value.
                heard.add(((ChatMemberImpl) member).getEmail());
            }
        });

        OpenChatSetting.ChatSettingActivity settings = ChatsetTestUtil.settingsFromList(al, name);
        View title = ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(settings, "i42_host_remove"), "Bea " + last);
        // The Remove button sits in the same row, two parents above the name's text view, so this
        // lookup depends on the row's view nesting.
        View remove = ((View) title.getParent().getParent()).findViewById(ViewIds2.btn_remove);
        assertTrue(remove.isShown());
        remove.performClick();
        idle();

        // Exactly one call carrying the guest's email: a one-item list prints as "[" + email +
        // "]".
        assertEquals("[" + bea + "]", heard.toString());
        assertFalse("no confirmation of the app's own", ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The member row is still shown after the tap, because removal is left entirely to the
        // host listener.
        assertNotNull("the host decides: Bea stays", ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(settings, "i42_host_removed"), "Bea " + last));
    }

    @Test
    public void hostListenersTakeTheTapsThenTheBuiltInScreensShow() {
        // The main window is needed for its bottom tabs, which lead to the chats list and its
        // new-chat button.
        MainActivity window = signInToMainWindow(account("Host", "secret12"), "secret12");
        UserBinder chat = ChatsetTestUtil.createGroupChat("Host plans");
        List<String> heard = new ArrayList<>();
        AppRegistry.getDelegate().setNewChatButtonListener(new Callback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                heard.add("new chat");
            }
        });
        AppRegistry.getDelegate().setAddChatMemberListener(new Callback<String>() {
            @Override
            public void onSuccess(String chatId) {
                heard.add("add to " + chatId);
            }
        });

        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1); // the chats
        // Lets the tab switch settle, so the fab is attached and shown before it is looked up.
        idle();
        View newChat = window.findViewById(ViewIds2.fab);
        assertTrue(newChat.isShown());
        newChat.performClick();
        idle();
        // The view that shows the chat's name is not long-clickable itself, so the loop climbs
        // parents until it reaches the row that carries the long-press handler.
        View row = HomeTestUtil.shown(window, "Host plans");
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        idle();
        // The long press only records a started intent under Robolectric; the test checks that the
        // intent resolves to a declared activity, then builds that activity itself.
        Intent open = nextStarted();
        assertNotNull("chat settings declared", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0));
        OpenChatSetting.ChatSettingActivity settings = Robolectric.buildActivity(OpenChatSetting.ChatSettingActivity.class, open).setup().get();
        idle();
        View addMember = settings.findViewById(ViewIds2.addMember);
        assertTrue(addMember.isShown());
        addMember.performClick();
        idle();
        // Both taps reached the host in tap order, and the add-member listener received the chat's
        // board id.
        assertEquals("[new chat, add to " + chat.getBoardId() + "]", heard.toString());
        // No built-in screen may start while a host listener takes the taps.
        assertNull("no built-in screen", nextStarted());

        // no listener: the built-in screens
        AppRegistry.getDelegate().setNewChatButtonListener(null);
        // Both listeners are cleared, and the same button views are tapped again to reach the
        // built-in behaviour.
        AppRegistry.getDelegate().setAddChatMemberListener(null);
        addMember.performClick();
        idle();
        screenshot(settings, "host-none-add-member");
        // With no listener, the add-member tap swaps an InviteContactsFragment into the settings
        // screen's container instead of starting a new activity.
        assertTrue(settings.getSupportFragmentManager().findFragmentById(ViewIds2.container) instanceof InviteContactsFragment);
        newChat.performClick();
        idle();
        // With no listener, the new-chat tap starts CreateChatActivity.
        assertEquals(CreateChatActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The count is still two, so the taps made after clearing did not reach the old callbacks.
        assertEquals(2, heard.size());
    }

    @Test
    public void hostCallNowListenerTakesTheMeetingsPagesCallNow() {
        MainActivity window = signInToMainWindow(account("Host", "secret12"), "secret12");
        List<String> heard = new ArrayList<>();
        AppRegistry.getDelegate().setCallNowListener(new Callback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                heard.add("call now");
            }
        });
        android.app.Activity project = agenda.MeetTestUtil.openWorkspaceMeetings(window, "Host meets " + System.nanoTime());
        // Drains every intent already started while the workspace opened, so the null check after
        // Call now sees only what that tap started.
        while (nextStarted() != null) { }

        project.findViewById(R.id.btn_add_meet).performClick();
        idle();
        HomeTestUtil.choosePopupItem(1); // Call now
        screenshot(project, "host-call-now");
        // The Call now item reached the host listener exactly once.
        assertEquals("[call now]", heard.toString());
        assertNull("no built-in call screen", nextStarted());
        // The app itself started no meeting either.
        assertFalse("no call started", com.belrazo.binder.ui.meet.MeetManager.isInMeeting());
    }
}
