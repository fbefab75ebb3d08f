/*
 * Robolectric tests that sign a user in, create a flow through FlowOpenSteps and follow the
 * Intents the app starts to check which screen a flow opens on. For an internal account, a new
 * flow lands on a welcome page whose continue button leads to the internal workspace. Tapping the
 * flow's row in Chats or on the dashboard goes back to that welcome page, while
 * FlowStepJobs.openFromChats reaches the workspace. For a client, the flow opens the client
 * workspace directly, and her drawer switches between workspaces. SignInSteps.nextStarted hands
 * back started Intents one at a time, so each test reads them in the order the app starts them.
 */
package app.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import com.belrazo.mepsdk.chat.FlowWelcomeActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A flow opens the workspace screen, a new one its welcome page first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenFlowTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void internalUsersNewFlowOpensWelcomeThenWorkspaceAndFromChats() {
        // The account comes from FlowOpenSteps.internal, while the client tests below use
        // SignInSteps.account; that choice is what sends the flow to InternalProjectActivity
        // rather than ClientProjectActivity.
        String me = FlowOpenSteps.internal("Ida");
        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        // newFlow returns the Intent the app started for the created flow, so the chosen screen is
        // checked by its component class name before anything is built.
        Intent opened = FlowOpenSteps.newFlow(window, "Ida onboarding");
        assertEquals(FlowWelcomeActivity.class.getName(), opened.getComponent().getClassName());
        // setup() runs the welcome screen through create, start and resume with the very Intent
        // the app sent, so it gets that flow's extras.
        Activity welcome = Robolectric.buildActivity(FlowWelcomeActivity.class, opened).setup().get();
        SignInSteps.screenshot(welcome, "flow-welcome");
        // The click only records a started Intent; nothing launches it, so nextStarted reads it
        // back and the workspace is built by hand below.
        welcome.findViewById(app.res.ViewIds2.btn_continue).performClick();
        Intent next = SignInSteps.nextStarted();
        assertEquals(InternalProjectActivity.class.getName(), next.getComponent().getClassName());
        Activity project = Robolectric.buildActivity(InternalProjectActivity.class, next).setup().get();
        SignInSteps.screenshot(project, "flow-workspace");

        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        // Selecting tab 1 posts work to the main looper; idling lets the Chats list load before
        // tapRow searches it by the flow's exact name.
        SignInSteps.idle();
        HomeTestUtil.tapRow(window, "Ida onboarding");
        // still new (nothing posted, welcome not dismissed): the welcome page again
        assertEquals(FlowWelcomeActivity.class.getName(), SignInSteps.nextStarted().getComponent().getClassName());

        // and from the dashboard
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(0);
        SignInSteps.idle();
        // Taken after idling, so the screenshot shows the dashboard's loaded rows.
        SignInSteps.screenshot(window, "flow-dashboard");
        HomeTestUtil.tapRow(window, "Ida onboarding");
        assertEquals(FlowWelcomeActivity.class.getName(), SignInSteps.nextStarted().getComponent().getClassName());

        // from Chats past the welcome page: the workspace's header names the flow and its description
        Activity fromChats = FlowStepJobs.openFromChats(window, "Ida onboarding");
        SignInSteps.screenshot(fromChats, "flow-workspace-from-chats");
        // FlowJobs.shown ends each visible text with "|", so this string means the title is
        // followed directly by the description.
        assertTrue(FlowJobs.shown(fromChats.getWindow().getDecorView()).contains("Ida onboarding|Bring a new client on board|"));
    }

    @Test
    public void clientsFlowOpensClientWorkspace() {
        // A plain account here, not FlowOpenSteps.internal, which is why the flow's Intent names
        // ClientProjectActivity.
        String me = SignInSteps.account("Cleo", "Secret123!");
        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        Intent next = FlowOpenSteps.newFlow(window, "Cleo onboarding");
        assertEquals(ClientProjectActivity.class.getName(), next.getComponent().getClassName());
        Activity project = Robolectric.buildActivity(ClientProjectActivity.class, next).setup().get();
        SignInSteps.screenshot(project, "flow-client-workspace");
        project.finish();
        // Finishing the workspace and draining every pending Intent empties the queue, so the null
        // checks below count only what the Chats tap starts.
        while (SignInSteps.nextStarted() != null) { // the main window the app shows under the new flow
        }

        // one tap on the flow's row in Chats starts one screen: the client workspace
        ((BottomNavigationView) window.findViewById(R.id.signin_main_tabs)).setSelectedItemId(1);
        SignInSteps.idle();
        HomeTestUtil.tapRow(window, "Cleo onboarding");
        next = SignInSteps.nextStarted();
        // A second read returning null proves the single tap started exactly one screen.
        assertEquals(null, SignInSteps.nextStarted());
        assertEquals(ClientProjectActivity.class.getName(), next.getComponent().getClassName());
        project = Robolectric.buildActivity(ClientProjectActivity.class, next).setup().get();
        SignInSteps.idle();
        // Still null after the workspace's own setup and idle: building it starts no further
        // screen on top of it.
        assertEquals(null, SignInSteps.nextStarted());
        SignInSteps.screenshot(project, "flow-client-workspace-from-chats");
        assertTrue(FlowJobs.shown(project.getWindow().getDecorView()).contains("Cleo onboarding|Bring a new client on board|"));
    }

    /** A client's drawer (the menu button) lists her workspaces; a tap on one opens it. */
    @Test
    public void clientSwitchesWorkspacesFromTheDrawer() {
        String me = SignInSteps.account("Cleo", "Secret123!");
        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        // This first flow's Intent is ignored; the loop below drains it and any others, so the
        // next Intent read belongs to the second flow.
        FlowOpenSteps.newFlow(window, "Cleo onboarding");
        while (SignInSteps.nextStarted() != null) { // the screens the app shows for the new flow
        }
        // The trailing 1 gives a second flow whose description, asserted below, differs from the
        // onboarding one.
        Intent next = FlowOpenSteps.newFlow(window, "Cleo kitchen", 1);
        // The controller builds ClientProjectActivity from the Intent directly, so the variable
        // can be typed as that class.
        ClientProjectActivity project = Robolectric.buildActivity(ClientProjectActivity.class, next).setup().get();
        SignInSteps.idle();
        // Each pair is a workspace name and the description its header must show after switching;
        // visiting both checks the drawer from each side.
        String[][] workspaces = {{"Cleo onboarding", "Bring a new client on board"}, {"Cleo kitchen", "A renovation project with the client"}};
        for (String[] workspace : workspaces) {
            // menuButton finds the navigation button by type, since it is looked up without an id.
            FlowJobs.tap(menuButton(project.findViewById(app.res.ViewIds2.ws_toolbar)));
            // idleFor advances the looper clock a full second, so delayed frames run before the
            // drawer is read.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // it slides open
            android.view.View drawer = project.findViewById(app.res.ViewIds2.navigation_drawer);
            SignInSteps.screenshot(project, "i67_client_drawer_" + workspace[0].replace(' ', '_'));
            // findText returns the matching view or null; the next assertion prints the drawer's
            // texts when it is null.
            android.view.View row = com.belrazo.mepsdk.ChatsetTestUtil.findText(drawer, workspace[0]);
            assertTrue(FlowJobs.shown(drawer), row != null);
            // The matched text is not necessarily the clickable item, so the loop climbs parents
            // until one has a click listener; a clickable ancestor must exist.
            while (!row.hasOnClickListeners()) {
                row = (android.view.View) row.getParent();
            }
            FlowJobs.tap(row);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // After the second of looper time, a plain idle runs the work the switch posted before
            // the header is read.
            SignInSteps.idle();
            SignInSteps.screenshot(project, "i67_client_switched_" + workspace[0].replace(' ', '_'));
            // getRootView covers the whole window, header included, not just the toolbar.
            String shown = FlowJobs.shown(project.findViewById(app.res.ViewIds2.ws_toolbar).getRootView());
            assertTrue(shown, shown.contains(workspace[0] + "|" + workspace[1] + "|"));
        }
    }

    /** The toolbar's menu button (its navigation button, which opens the drawer). */
    private static android.view.View menuButton(androidx.appcompat.widget.Toolbar toolbar) {
        // Only direct children are scanned, in the toolbar's own order; the first ImageButton is
        // returned.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        // An AssertionError fails the test with a message instead of handing back null.
        throw new AssertionError("no menu button");
    }
}
