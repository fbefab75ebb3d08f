package com.belrazo.mepsdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 9 job 7: a new flow's welcome page shows its name and welcome message, then goes on to the flow. */
@RunWith(RobolectricTestRunner.class)
public class FlowWelcomeActivityTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void welcomeShowsFlowThenContinues() {
        Application app = RuntimeEnvironment.getApplication();
        WorkspaceJobs.signUp("Wes");
        UserBinder flow = FlowJobs.newFlowFromTemplate("Wes onboarding");
        // as AndroidUtils.createChatIntent does for a new flow: the welcome page, then the flow's chat
        Intent chat = InternalProjectActivity.Companion.createIntent(app);
        FlowWelcomeActivity welcome = Robolectric.buildActivity(FlowWelcomeActivity.class,
                FlowWelcomeActivity.Companion.createIntent(app, flow, chat)).setup().get();
        FlowJobs.idle();
        assertEquals("Wes onboarding", ((TextView) welcome.findViewById(ViewIds2.title)).getText().toString());
        assertEquals("Welcome! We will guide you through onboarding.",
                ((TextView) welcome.findViewById(ViewIds2.tv_welcome_msg)).getText().toString());
        welcome.findViewById(ViewIds2.btn_continue).performClick();
        FlowJobs.idle();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(InternalProjectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
