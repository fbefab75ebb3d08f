/*
 * A Robolectric test of a client accepting the connection card from the member who invited her. It
 * drives SdkClient directly: the inviter signs in, creates a relation to Cora through
 * UserRelationInteractorImpl, and an UPDATE_GROUP request sets enable_flow_template_library in the
 * org's group_settings. Cora then signs in, opens Updates from the profile tab, taps the inviter's
 * row and presses Start on the card. The test checks that a two-member chat opens and that the
 * Updates list drops the inviter. The orgId and updatesPage fields carry state from the test into
 * the @After method, which destroys the Updates page and sets the org's settings back to "{}".
 */
package app.workflow;

import static com.belrazo.mepsdk.ChatsetTestUtil.chatIdOf;
import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.ChatsetTestUtil.findText;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;
import app.model2.BinderInfo;
import app.model2.UserBinder;
import app.protocol.Request;
import app.res.ViewIds2;
import app.workspace.MepCoreManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import inbox.UpdatesFragment;
import java.time.Duration;
import com.belrazo.mepsdk.ChatsetTestUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/** A client accepts the connection card of the member who invited her: their chat opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartConversationCardFragmentTest {
    @Before
    public void signOut() {
        // Clearing the session first means the logins below start with no user signed in.
        SdkClient.getInstance().clearSession();
    }

    @After
    public void signOutAfter() {
        // updatesPage stays null if the test fails before Updates opens, and then there is nothing
        // to tear down.
        if (updatesPage != null) {
            // The controller must step through pause, stop and destroy in lifecycle order.
            updatesPage.pause().stop().destroy(); // the page leaves the event bus
        }
        // orgId is set only after READ_ORG_BY_ACCOUNT has run, so the reset is sent only when the
        // setting may have been changed.
        if (orgId != null) {
            setting("{}");
        }
        // The session is cleared last because the UPDATE_GROUP reset above is sent under it.
        SdkClient.getInstance().clearSession();
    }

    /**
     * Written by the test and read by signOutAfter to undo the org setting.
     */
    private String orgId;
    /**
     * Kept as a controller, not an Activity, so teardown can drive its lifecycle; null until
     * Updates opens.
     */
    private ActivityController<MXStackActivity> updatesPage;

    /** The org admin's setting (web console): the org's group_settings. */
    private void setting(String json) {
        // The whole JSON string goes into the group_settings data item, with the org as the
        // request's object id.
        Request settings = new Request("UPDATE_GROUP");
        settings.setObjectId(orgId);
        settings.addDataItem("group_settings", json);
        SdkClient.getInstance().sendRequest(settings, null);
    }

    @Test
    public void acceptingTheCardOpensTheChatOfTheTwo() {
        // Cora's account must exist first, because its string is passed to createRelation as the
        // relation's target.
        String cora = SignInSteps.account("Cora", "secret12");
        // a member connects with her as his client (the call the invite-client form makes)
        SdkClient.getInstance().login(SignInSteps.account("Inviter", "secret12"), null, "secret12", null, null);
        // Idling lets the inviter's login finish before the relation calls use the session.
        idle();
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        // The interactor is given the SdkClient instance before createRelation uses it.
        relations.sendRequest(SdkClient.getInstance(), null);
        // The anonymous ResultCallback overrides nothing, so the outcome is checked only later,
        // through Cora's Updates page.
        relations.createRelation("Pat Cora", "Pat", "Cora", null, cora, null, null, null, false,
                new ResultCallback<BinderInfo>() {
                });
        idle();
        // the org admin (outside the app) turns on the org's service the profile tab's Updates row needs
        orgId = SdkClient.getInstance().sendRequest(new Request("READ_ORG_BY_ACCOUNT"), null).getData().getString("org_id");
        setting("{\"enable_flow_template_library\":true}");
        // The session is cleared so that Cora can sign in to the main window.
        SdkClient.getInstance().clearSession();

        // Cora: profile tab > Updates: the connection; its card; Start
        MainActivity window = SignInSteps.signInToMainWindow(cora, "secret12");
        BottomNavigationView tabs = window.findViewById(R.id.signin_main_tabs);
        // Tab index 3 is the profile tab, where the Updates row lives.
        tabs.setSelectedItemId(3);
        idle();
        View updatesRow = window.findViewById(ViewIds2.updatesItem);
        // Checking visibility first makes a missing setting fail here rather than as a click on a
        // hidden row.
        assertEquals(View.VISIBLE, updatesRow.getVisibility());
        updatesRow.performClick();
        idle();
        // Updates opens as an MXStackActivity hosting a fragment named in EXTRA_FRAGMENT_CLASS, so
        // that extra is checked instead of the component.
        Intent page = nextStarted();
        assertEquals(UpdatesFragment.class.getName(), page.getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        updatesPage = Robolectric.buildActivity(MXStackActivity.class, page).setup();
        idle();
        MXStackActivity updates = updatesPage.get();
        // The row is matched by the inviter's display name as Cora's list shows it.
        clickRow(updates, "Pat Inviter");
        Intent card = nextStarted();
        assertEquals(StartConversationCardFragment.class.getName(), card.getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        MXStackActivity shown = start(MXStackActivity.class, card);
        // (the card ignores taps within a second of the last: the test's clock starts near 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the card's button says what it does, on the phone's screen
        assertNotNull(ChatsetTestUtil.onScreen(ChatsetTestUtil.shot(shown, "i32_connection_card"), shown.getString(R.string.start)));
        // The button is clicked by its id, while the assertion above checked its label on the
        // rendered screenshot.
        shown.findViewById(ViewIds2.start_button).performClick();
        idle();

        Intent chat = nextStarted();
        assertNotNull("the chat opens", chat);
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        // chatIdOf reads the chat id from the Intent, and getBinderById looks it up among the
        // local conversations; null means the chat never reached the list.
        UserBinder made = MepCoreManager.getInstance().getConversationManager().getBinderById(chatIdOf(chat));
        assertNotNull("the chat is listed", made);
        assertEquals("Cora and the one who invited her", 2, made.getMemberCount());
        // the connection is no longer pending: the Updates page drops it
        View list = updates.getWindow().getDecorView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        // findText returns null when no view shows the text, meaning the pending connection's row
        // is gone.
        assertNull(findText(list, "Pat Inviter"));
    }
}
