/*
 * Signs up a user, makes a workspace from a template that gives it one property, and drives the
 * properties screen the way a user reaches it from Chats. The value field starts empty; the typed
 * value is saved through the toolbar's action view, and it is then read both from the board's
 * stored properties and from a second opening of the screen. The helpers find views by walking the
 * view tree depth-first, so the first match in child order wins.
 */
package com.belrazo.binder.ui.properties;

import com.belrazo.binder.ui.workflow.FlowStepJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import app.model2.Board;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.binder.ui.widget.ActionTextView;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A workspace's property is edited; the value entered is stored and shown. */
@RunWith(RobolectricTestRunner.class)
public class WorkspacePropsActivityTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void enteredValueIsStoredAndShown() {
        WorkspaceJobs.signUp("Wendy");
        // the org's "Home Renovation" template gives its workspaces a "Budget" property
        UserBinder workspace = FlowJobs.newFlowFromTemplate("Kitchen", 1);
        // The first opening comes before any value is entered, so the field must show an empty
        // string.
        WorkspacePropsActivity a = open(workspace);
        EditText budget = valueField(a);
        assertEquals("", budget.getText().toString());
        budget.setText("12000");
        save(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The stored value is read through a new Board built from the workspace's board id, taking
        // the first property, which valueField checks is Budget.
        assertEquals("12000", new Board(workspace.getBoardId()).getProperties().get(0).getValue());
        // opened again, the screen shows the stored value
        assertEquals("12000", valueField(open(workspace)).getText().toString());
    }

    private static WorkspacePropsActivity open(UserBinder workspace) {
        // from the launcher: the flow's row in Chats, then its menu's Properties
        return (WorkspacePropsActivity) FlowStepJobs.tapMenu(FlowStepJobs.open(workspace), ViewIds2.menu_properties);
    }

    private static EditText valueField(Activity a) {
        ViewGroup props = a.findViewById(ViewIds2.prop_list_container);
        // Shown texts are joined with '|', so a container whose first entry is Budget starts with
        // "Budget|"; the whole joined text is the failure message.
        assertTrue(FlowJobs.shown(props), FlowJobs.shown(props).startsWith("Budget|"));
        // The first EditText found in the container is taken as Budget's value field.
        return (EditText) find(props, EditText.class);
    }

    /** Taps Save (the menu's action view). */
    static void save(Activity a) {
        Toolbar bar = (Toolbar) find(a.getWindow().getDecorView(), Toolbar.class);
        // Save is the menu item's action view, so the click goes to that view rather than through
        // the menu item.
        View save = bar.getMenu().findItem(ViewIds2.menu_item_next).getActionView();
        assertTrue(String.valueOf(save), save instanceof ActionTextView);
        save.performClick();
        FlowJobs.idle();
    }

    /**
     * Pre-order, depth-first search: a view of the wanted type is returned before its children are
     * searched, and null comes back when nothing in the subtree matches.
     */
    static View find(View v, Class<?> type) {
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
