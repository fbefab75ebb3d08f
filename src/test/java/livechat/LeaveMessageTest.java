/*
 * Checks the live chat's closed-office path from end to end against the local SDK client.
 * openLiveChat has the user's org turn on live chat (enable_acd), store the given office hours and
 * create routing channel 14, then marks the user verified, signs in again through the main window
 * and opens a live chat on that channel. openForm taps the chat's leave-message button and builds
 * the form activity it starts; leave fills in and submits the form, then advances the clock so the
 * delayed attach can run; leftMessages reads the boards back and keeps those flagged as ACD leave
 * messages. The controllers and the org and channel ids are kept in fields so @After can destroy
 * the screens, clear the office hours and caps, delete the channel and reset the shared office
 * status.
 */
package livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import app.client.SdkClient;
import app.model2.TodoItem;
import app.model2.UserBinder;
import app.protocol.Request;
import app.res.MepClientInternal;
import app.res.R;
import app.workspace.BoardSyncAdapter;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.SignInSteps;
import core.AppContext;
import java.util.ArrayList;
import java.util.List;
import model.LiveChannel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Outside office hours the live chat offers to leave a message, and the message reaches the channel. */
@RunWith(RobolectricTestRunner.class)
public class LeaveMessageTest {
    /**
     * Office hours that mark all seven weekdays closed, so the office reads as closed on whatever
     * day the test runs.
     */
    private static final String CLOSED_ALL_WEEK = "{\"weekdays\":["
            + "{\"day_of_week\":\"MONDAY\",\"is_close\":true},{\"day_of_week\":\"TUESDAY\",\"is_close\":true},"
            + "{\"day_of_week\":\"WEDNESDAY\",\"is_close\":true},{\"day_of_week\":\"THURSDAY\",\"is_close\":true},"
            + "{\"day_of_week\":\"FRIDAY\",\"is_close\":true},{\"day_of_week\":\"SATURDAY\",\"is_close\":true},"
            + "{\"day_of_week\":\"SUNDAY\",\"is_close\":true}]}";
    /**
     * Must match the shown text exactly, because the tests look it up with contains on the
     * collected screen texts.
     */
    private static final String CLOSED_BANNER = "We are closed now. Leave a message and we will get back to you.";
    private String orgId;
    private String channelId;
    private ActivityController<OpenChat.ChatActivity> chatScreen;
    private ActivityController<MXStackActivity> formScreen;

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void officeOpenAgain() {
        // The form is torn down before the chat screen it was opened from.
        if (formScreen != null) {
            formScreen.pause().stop().destroy();
        }
        if (chatScreen != null) {
            chatScreen.pause().stop().destroy(); // the chat's banner stops following the office status
        }
        // orgId is set only once openLiveChat has read it, so a test that fails before that point
        // skips the server cleanup.
        if (orgId != null) {
            Request org = new Request("UPDATE_GROUP");
            org.setObjectId(orgId);
            org.addDataItem("group_caps", "{}");
            // An empty office_hour is the open-office value that openOfficeShowsNoClosedBanner
            // passes, so the next test starts from an open office.
            org.addDataItem("office_hour", "");
            SdkClient.getInstance().sendRequest(org, null);
            Request channel = new Request("DELETE_ROUTING_CHANNEL");
            channel.setObjectId(orgId);
            channel.setItemId(channelId);
            SdkClient.getInstance().sendRequest(channel, null);
        }
        // The office status lives on the app-wide context rather than on an activity, so one
        // test's closed state would otherwise show in the next test.
        AppContext.getInstance().getOfficeStatus().setValue(null);
        SdkClient.getInstance().clearSession();
    }

    /**
     * Signed in as a new user, with live chat on, a routing channel 14 and these office hours set by the org's admin
     * (server side, outside the app), the host app opens a live chat on channel 14; returns the chat screen.
     */
    private Activity openLiveChat(String officeHour) {
        String email = SignInSteps.account("Late", "secret-1");
        ((app.client.LocalSdkClient) SdkClient.getInstance()).login(email, null, "secret-1", null, null);
        orgId = SdkClient.getInstance().sendRequest(new Request("READ_ORG_BY_ACCOUNT"), null).getData().getString("org_id");
        Request org = new Request("UPDATE_GROUP");
        org.setObjectId(orgId);
        // enable_acd turns live chat on for the org; @After resets the caps to an empty object.
        org.addDataItem("group_caps", "{\"enable_acd\":true}");
        org.addDataItem("office_hour", officeHour);
        SdkClient.getInstance().sendRequest(org, null);
        Request channel = new Request("CREATE_ROUTING_CHANNEL");
        channel.setGroupId(orgId);
        channel.addParam("name", "Orders");
        // Sequence 14 is the number that LiveChannel(14, null) names below, and leftMessages later
        // expects 14 as the board's routing channel.
        channel.addParam("sequence", 14);
        channelId = SdkClient.getInstance().sendRequest(channel, null).getData().getString("routing_channel_id");
        Request verified = new Request("UPDATE_USER");
        verified.setObjectId(SdkClient.getInstance().getUserObjectId());
        // The user is marked verified so the live chat is allowed to open; LiveChatTest shows the
        // refusal an unverified user gets.
        verified.addDataItem("is_verified", true);
        SdkClient.getInstance().sendRequest(verified, null);
        SdkClient.getInstance().clearSession();
        // The chat is then opened from a sign-in through the main window, as a user would open it.
        SignInSteps.signInToMainWindow(email, "secret-1");

        // With a null callback, the outcome is read from the started intent instead.
        MepClientInternal.openLiveChat(new LiveChannel(14, null), null);
        SignInSteps.idle();
        Intent started = SignInSteps.nextStarted();
        assertEquals(OpenChat.ChatActivity.class.getName(), started.getComponent().getClassName());
        chatScreen = Robolectric.buildActivity(OpenChat.ChatActivity.class, started).setup();
        SignInSteps.idle();
        // Lays out the chat so that its banner's text and visibility can be read.
        ChatTestUtil.layout(chatScreen.get());
        return chatScreen.get();
    }

    /** The leave-a-message form the closed-office banner opens. */
    private MXStackActivity openForm(Activity chat) {
        chat.findViewById(R.id.btn_leave_message).performClick();
        SignInSteps.idle();
        // The leave-message tap starts the form activity; the test builds it from that intent and
        // keeps its controller for teardown.
        formScreen = Robolectric.buildActivity(MXStackActivity.class, SignInSteps.nextStarted()).setup();
        SignInSteps.idle();
        return formScreen.get();
    }

    private static void leave(MXStackActivity form, String topic, String message) {
        // The form is the fragment in MXStackActivity's fragment_container; requireView throws if
        // the fragment has no view yet.
        View fields = form.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
        ((EditText) fields.findViewById(R.id.et_topic)).setText(topic);
        ((EditText) fields.findViewById(R.id.et_description)).setText(message);
        fields.findViewById(R.id.btn_submit).performClick();
        // the to-do is attached once the server has numbered it (CreatePresenter retries a second later)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** The left messages (boards tagged API_Is_ACD_Leave_Message) the server holds for the user. */
    private static List<UserBinder> leftMessages() {
        List<UserBinder> left = new ArrayList<>();
        List<UserBinder> boards = new BoardSyncAdapter(SdkClient.getInstance()).getItems();
        // getItems hands back the list before it is filled, so the filter below must run only
        // after this idle.
        SignInSteps.idle(); // the server's answer fills the list
        for (UserBinder b : boards) {
            // Only boards flagged as ACD leave messages count; the user's other boards are
            // skipped.
            if (b.isAcdLeaveMessage()) {
                left.add(b);
            }
        }
        return left;
    }

    @Test
    public void closedOfficeLetsTheUserLeaveAMessage() {
        Activity chat = openLiveChat(CLOSED_ALL_WEEK);
        assertTrue(ChatTestUtil.texts(chat.getWindow().getDecorView()).contains(CLOSED_BANNER));

        MXStackActivity form = openForm(chat);
        leave(form, "Order missing", "Order 42 never came");
        // The form finishes only after a successful submit; messageWithoutTextIsNotLeft checks the
        // opposite case.
        assertTrue(form.isFinishing());

        // the channel's agents get it: a left message of routing channel 14 holding the to-do
        List<UserBinder> left = leftMessages();
        assertEquals(1, left.size());
        assertEquals(14, left.get(0).getRoutingChannel());
        // The left message must hold one to-do, named after the topic.
        List<TodoItem> todos = ChatTestUtil.todos(left.get(0).getBoardId());
        assertEquals(1, todos.size());
        assertEquals("Order missing", todos.get(0).getName());
        // endsWith, because the note may carry text before the typed message.
        assertTrue(todos.get(0).getNote().endsWith("Order 42 never came"));
    }

    @Test
    public void openOfficeShowsNoClosedBanner() {
        Activity chat = openLiveChat("");
        assertFalse(ChatTestUtil.texts(chat.getWindow().getDecorView()).contains(CLOSED_BANNER));
        // With an open office the ACD banner itself is hidden, not just its closed text.
        assertFalse(chat.findViewById(R.id.acd_banner).isShown());
    }

    @Test
    public void messageWithoutTextIsNotLeft() {
        MXStackActivity form = openForm(openLiveChat(CLOSED_ALL_WEEK));
        leave(form, "Order missing", "");
        // An empty description keeps the form open, and the server holds no left message.
        assertFalse(form.isFinishing());
        assertTrue(leftMessages().isEmpty());
    }
}
