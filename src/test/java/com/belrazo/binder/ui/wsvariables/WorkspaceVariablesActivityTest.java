/*
 * Runs one Robolectric test that signs up a user, makes a flow from a template and opens its
 * variables page through the flow's menu. The test edits and saves the variable, reopens the page
 * to check the stored value, then edits again and leaves by the toolbar's back arrow to check the
 * unsaved text is dropped. Helpers read the page's text through FlowJobs.shown, reach the
 * toolbar's single action view, and search view trees depth first. Each tap is followed by
 * FlowJobs.idle so queued work finishes before the next check.
 */
package com.belrazo.binder.ui.wsvariables;

import com.belrazo.binder.ui.workflow.FlowStepJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import app.model2.UserBinder;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A workspace variable is edited; the value entered is stored and shown. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class WorkspaceVariablesActivityTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void enteredValueIsStoredAndShown() {
        WorkspaceJobs.signUp("Wendy");
        // the org's "Home Renovation" template gives its workspaces a "Site address" variable
        UserBinder workspace = FlowJobs.newFlowFromTemplate("Kitchen", 1);
        WorkspaceVariablesActivity a = open(workspace);
        // The part between the bars is empty until a value is saved, as the check after saving
        // shows with the address filled in.
        assertEquals("Site address||", listed(a));
        menuAction(a).performClick(); // Edit
        FlowJobs.idle();
        // Takes the first EditText found depth first under the page, here the address field.
        EditText address = (EditText) find(a.findViewById(res.R.id.nav_host_fragment), EditText.class);
        address.setText("12 Elm Street");
        menuAction(a).performClick(); // Save
        FlowJobs.idle();
        // Saving closes the page with RESULT_OK, so a new activity must be opened to see the
        // stored value.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // opened again, the variables page shows the stored value
        a = open(workspace);
        assertEquals("Site address|12 Elm Street|", listed(a));

        // Edit, another address typed, then the back arrow (not saved): the list shows the saved one
        menuAction(a).performClick(); // Edit
        FlowJobs.idle();
        ((EditText) find(a.findViewById(res.R.id.nav_host_fragment), EditText.class)).setText("99 Oak Road");
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(backArrow(a.findViewById(res.R.id.toolbar)));
        FlowJobs.idle();
        com.belrazo.mepwl.SignInSteps.screenshot(a, "i67_variable_not_saved");
        // The saved address still shows, so the text typed before the back arrow was not kept.
        assertEquals("Site address|12 Elm Street|", listed(a));
    }

    /** The toolbar's back arrow (its navigation button). */
    private static View backArrow(Toolbar bar) {
        // The navigation button is the toolbar's first ImageButton child; any earlier ImageButton
        // would be returned instead.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no back arrow");
    }

    private static WorkspaceVariablesActivity open(UserBinder workspace) {
        // from the launcher: the flow's row in Chats, then its menu's Variables
        return (WorkspaceVariablesActivity) FlowStepJobs.tapMenu(FlowStepJobs.open(workspace), app.res.ViewIds2.menu_variables);
    }

    private static String listed(Activity a) {
        View page = a.findViewById(res.R.id.nav_host_fragment);
        // Laying out first lets rows bind, so their text is there to read.
        FlowJobs.layOut(page);
        return FlowJobs.shown(page);
    }

    private static View menuAction(Activity a) {
        Toolbar bar = a.findViewById(res.R.id.toolbar);
        // One menu item's action view serves as both Edit and Save; its role changes after each
        // tap.
        return bar.getMenu().findItem(res.R.id.menu_item_next).getActionView();
    }

    /**
     * Checks the view itself before its children, so the first match in depth-first order wins.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
