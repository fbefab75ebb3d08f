/*
 * Drives the flow library through Robolectric: a signed-up account calls the app's new-flow entry
 * point, and the intent that call starts is built by hand into a real FlowLibraryActivity. The
 * template list is then laid out and read as text through the FlowJobs helpers. One test follows a
 * tap on the first row into the template preview. The other clears the session after the launch
 * intent is captured but before the activity is set up, so the library loads without a session.
 */
package com.belrazo.binder.ui.flowlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.res.MepClientInternal;
import app.res.ViewIds2;
import res.ViewIds;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.appbar.MaterialToolbar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Browse the org's flow templates and open one. */
@RunWith(RobolectricTestRunner.class)
public class FlowLibraryActivityTest {
    private Application app;

    /**
     * Runs before each test, so no test begins with a session an earlier one left.
     */
    @Before
    public void signOut() {
        app = RuntimeEnvironment.getApplication();
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void orgTemplatesAreListedAndOneOpens() {
        WorkspaceJobs.signUp("Fiona");
        // the "new flow conversation" entry of the app opens the flow library
        MepClientInternal.createFlowConversation(app, null);
        // The entry point only starts an activity, which Robolectric records on the application,
        // so the test must build the activity itself from this intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FlowLibraryActivity.class.getName(), started.getComponent().getClassName());
        FlowLibraryActivity library = Robolectric.buildActivity(FlowLibraryActivity.class, started).setup().get();
        FlowJobs.idle();
        RecyclerView list = library.findViewById(ViewIds.rv_templates);
        // Without an explicit measure and layout the RecyclerView has no size and binds no rows,
        // so shown() would return an empty string.
        FlowJobs.layOut(list);
        String shown = FlowJobs.shown(list);
        assertTrue("shown: " + shown, shown.contains("Client Onboarding"));
        assertTrue("shown: " + shown, shown.contains("3"));

        // Row 0 is the first template listed; its click starts the preview, whose intent is again
        // taken from the shadow and built by hand.
        list.getChildAt(0).performClick();
        Intent use = shadowOf(library).getNextStartedActivity();
        UseFlowTemplateActivity preview = Robolectric.buildActivity(UseFlowTemplateActivity.class, use).setup().get();
        FlowJobs.idle();
        MaterialToolbar toolbar = preview.findViewById(ViewIds2.toolbar);
        // The preview's title must equal the name listed above, which ties the opened screen to
        // the tapped row.
        assertEquals("Client Onboarding", String.valueOf(toolbar.getTitle()));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theLibraryOpenedAsTheSessionEndsStopsItsSpinner() {
        WorkspaceJobs.signUp("Gail");
        MepClientInternal.createFlowConversation(app, null);
        Intent started = shadowOf(app).getNextStartedActivity();
        // the session ends (signed out on the server) just as the library opens: its listings answer with an error
        SdkClient.getInstance().clearSession();
        // setup() runs the whole create, start and resume sequence with the session already
        // cleared, and the idle that follows lets the failed loads finish.
        FlowLibraryActivity library = Robolectric.buildActivity(FlowLibraryActivity.class, started).setup().get();
        FlowJobs.idle();
        SignInSteps.screenshot(library, "flow-library-load-error");
        // Only GONE passes; a spinner left VISIBLE or merely INVISIBLE after the failed load fails
        // the test.
        assertEquals("the spinner is hidden", View.GONE, library.findViewById(ViewIds.progress).getVisibility());
    }
}
