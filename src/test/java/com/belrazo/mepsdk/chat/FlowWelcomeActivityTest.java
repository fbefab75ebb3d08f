/*
 * Robolectric tests of FlowWelcomeActivity reached from the main window. The first test makes a
 * new flow from the launcher, checks the page's title and welcome message, then taps continue and
 * expects InternalProjectActivity to be started while the welcome page finishes. The second test
 * has another account, Bob, make a flow for the user with two actions, then signs the user in,
 * opens the flow from the chats list, and checks that the steps container has two children, the
 * second below the first.
 */
package com.belrazo.mepsdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import app.res.ViewIds2;
import app.workflow.FlowOpenSteps;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new flow's welcome page shows its name and welcome message, then goes on to the flow. */
@RunWith(RobolectricTestRunner.class)
public class FlowWelcomeActivityTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void welcomeShowsFlowThenContinues() {
        // from the launcher, an internal member: a flow made from the library's first template opens its welcome page, then the flow
        Activity window = SignInSteps.signInToMainWindow(FlowOpenSteps.internal("Wes"), "Secret123!");
        // showStarted turns the intent from newFlow into an activity, and the cast fails unless
        // that activity is the welcome page.
        FlowWelcomeActivity welcome = (FlowWelcomeActivity) FlowStepJobs.showStarted(FlowOpenSteps.newFlow(window, "Wes onboarding"));
        assertEquals("Wes onboarding", ((TextView) welcome.findViewById(ViewIds2.title)).getText().toString());
        assertEquals("Welcome! We will guide you through onboarding.",
                ((TextView) welcome.findViewById(ViewIds2.tv_welcome_msg)).getText().toString());
        welcome.findViewById(ViewIds2.btn_continue).performClick();
        FlowJobs.idle();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(InternalProjectActivity.class.getName(), next.getComponent().getClassName());
        // The welcome page must finish itself on continue, so it is not left behind the flow.
        assertTrue(welcome.isFinishing());
    }

    /** The welcome page lists the flow's steps one under the other. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void welcomeListsTwoStepsOneUnderTheOther() {
        // The user's account is made first, so that Bob's flow can be made for it by email.
        String me = FlowOpenSteps.internal("Wes");
        // Bob's flow, with two approvals of his (made from the launcher) for me
        com.belrazo.mepsdk.ChatsetTestUtil.signIn(SignInSteps.account("Bob", "Secret123!"));
        String name = "Wes fence " + System.nanoTime();
        app.model2.UserBinder flow = com.belrazo.binder.ui.action.ActionFlows.workspace(name, me);
        com.belrazo.binder.ui.action.ActionFlows.create(flow, 10, null, "Approve fence stain", me);
        com.belrazo.binder.ui.action.ActionFlows.create(flow, 10, null, "Buy fence posts", me);
        // Bob's session is cleared before the user signs in, so the chats list that opens is the
        // user's.
        app.client.SdkClient.getInstance().clearSession();
        Activity welcome = FlowStepJobs.tapChatsRow(SignInSteps.signInToMainWindow(me, "Secret123!"), name);
        SignInSteps.screenshot(welcome, "i67_welcome_two_steps");
        android.view.ViewGroup steps = welcome.findViewById(ViewIds2.layout_steps);
        assertEquals(2, steps.getChildCount());
        // Each name is matched with a trailing '|', so a longer title that only begins with the
        // name does not count; the shown text doubles as the failure message.
        assertTrue(FlowJobs.shown(steps), FlowJobs.shown(steps).contains("Approve fence stain|")
                && FlowJobs.shown(steps).contains("Buy fence posts|"));
        // The second step's top at or below the first step's bottom means the steps are stacked
        // without overlap; side by side, the two tops would be equal and the check would fail.
        assertTrue(steps.getChildAt(1).getTop() >= steps.getChildAt(0).getBottom());
    }
}
