/*
 * Robolectric tests of the jobs a flow's workspace menu opens: its members list, its variables and
 * its properties. Each test signs in an internal user, opens a new flow with
 * FlowOpenSteps.openNewFlow, takes the Intent that tapMenu returns for a menu entry and builds
 * that screen by hand. Assertions read screen text through FlowJobs.shown, which ends each visible
 * text with '|', so the startsWith and contains checks depend on the exact order in which texts
 * appear. A result sent back by a finished screen is delivered to the workspace with receiveResult
 * before the screen is opened again to confirm the saved values.
 */
package app.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.interactor.MyProfileInteractorImpl;
import app.res.ViewIds2;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.freemium.memberlist.WorkspaceMembersActivity;
import com.belrazo.binder.ui.properties.WorkspacePropsActivity;
import com.belrazo.binder.ui.wsvariables.WorkspaceVariablesActivity;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import contact.ContactInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The workspace jobs of a flow, reached from its screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkspaceJobsTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void membersListAssignRoleAndShareLink() {
        String me = FlowOpenSteps.internal("Ida");
        // the flow made with its Client role left unassigned
        InternalProjectActivity project = FlowOpenSteps.openNewFlow(
                SignInSteps.signInToMainWindow(me, "Secret123!"), "Ida onboarding", 0, false);
        // its template gives it no variables: the menu offers none (BinderUtil.isVariablesEnabled)
        assertFalse(((Toolbar) project.findViewById(ViewIds2.ws_toolbar)).getMenu().findItem(ViewIds2.menu_variables).isVisible());
        // tapMenu returns the Intent the members entry starts, and setup() builds the screen from
        // it.
        WorkspaceMembersActivity members = Robolectric.buildActivity(WorkspaceMembersActivity.class,
                FlowOpenSteps.tapMenu(project, ViewIds2.menu_members)).setup().get();
        // Idling lets the member list load before it is read.
        FlowJobs.idle();
        RecyclerView list = members.findViewById(ViewIds2.rv_members);
        // Client sitting between Unassigned and Add role is what the assign steps below must
        // remove; the message prints the whole list if the order differs.
        assertTrue(FlowJobs.shown(list), FlowJobs.shown(list).startsWith("Share|Menu update share link|Unassigned|Client|Add role|Pat Ida|Owner|"));

        // Add role -> the Client role -> me -> Assign
        list.getChildAt(list.getChildCount() - 2).performClick();
        FlowJobs.idle();
        // The assign page is a fragment placed in the members screen's fragment_container, not a
        // new Activity.
        Fragment assign = members.getSupportFragmentManager().findFragmentById(ViewIds2.fragment_container);
        RecyclerView roles = assign.requireView().findViewById(ViewIds2.recycler_view);
        // layOut measures and lays out the roles list so that child 0 exists.
        FlowJobs.layOut(roles);
        // Tapping child 0's select control starts a contact picker, which is answered below
        // instead of being built.
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(roles.getChildAt(0).findViewById(ViewIds2.cl_select));
        // The picker Intent is taken so that its result can be delivered without running the
        // picker.
        Intent picker = shadowOf(members).getNextStartedActivity();
        // The result reuses the picker Intent and adds arg_contact_info built from the
        // organization object that MyProfileInteractorImpl holds.
        shadowOf(members).receiveResult(picker, Activity.RESULT_OK, new Intent(picker).putExtra("arg_contact_info",
                ContactInfo.fromUserObject(MyProfileInteractorImpl.getInstance().getOrganization())));
        FlowJobs.idle();
        ((Toolbar) assign.requireView().findViewById(ViewIds2.toolbar)).getMenu().findItem(ViewIds2.menu_action)
                .getActionView().findViewById(ViewIds2.btn_action).performClick();
        // Idling lets the assign page apply the role and hand control back to the members list.
        FlowJobs.idle();
        // back on the open members list: Client no longer unassigned, and I am still the owner
        SignInSteps.screenshot(members, "flow-members-role");
        list = members.findViewById(ViewIds2.rv_members);
        // The same prefix as the other test, now without Client: the role is assigned and the
        // owner row is unchanged.
        assertTrue(FlowJobs.shown(list), FlowJobs.shown(list).startsWith("Share|Menu update share link|Unassigned|Add role|Pat Ida|Owner|"));

        // Share: the share sheet gets the workspace's link
        list.getChildAt(0).findViewById(ViewIds2.member_title).performClick();
        FlowJobs.idle();
        // Share opens an ACTION_CHOOSER that wraps the actual share Intent in EXTRA_INTENT; the
        // link is that inner Intent's EXTRA_TEXT.
        Intent chooser = SignInSteps.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Only the "/w?id=" path is checked, not the host or the id value.
        assertTrue(link, link.contains("/w?id="));
    }

    @Test
    public void roleGivenWhileCreatingIsHeld() {
        String me = FlowOpenSteps.internal("Ida");
        // Called without the fourth argument, unlike the test above; the expected list has no
        // Client entry, so the role given at creation stays assigned.
        InternalProjectActivity project = FlowOpenSteps.openNewFlow(
                SignInSteps.signInToMainWindow(me, "Secret123!"), "Ida onboarding", 0);
        WorkspaceMembersActivity members = Robolectric.buildActivity(WorkspaceMembersActivity.class,
                FlowOpenSteps.tapMenu(project, ViewIds2.menu_members)).setup().get();
        FlowJobs.idle();
        SignInSteps.screenshot(members, "flow-members-created");
        RecyclerView list = members.findViewById(ViewIds2.rv_members);
        assertTrue(FlowJobs.shown(list), FlowJobs.shown(list).startsWith("Share|Menu update share link|Unassigned|Add role|Pat Ida|Owner|"));
    }

    @Test
    public void variableAndPropertyEdited() {
        String me = FlowOpenSteps.internal("Ida");
        // the org's Home Renovation template gives its flows a "Site address" variable and a "Budget" property
        InternalProjectActivity project = FlowOpenSteps.openNewFlow(
                SignInSteps.signInToMainWindow(me, "Secret123!"), "Kitchen", 1);
        // The Intent is kept because receiveResult below must be given the same request Intent.
        Intent varsIntent = FlowOpenSteps.tapMenu(project, ViewIds2.menu_variables);
        WorkspaceVariablesActivity vars = Robolectric.buildActivity(WorkspaceVariablesActivity.class, varsIntent).setup().get();
        FlowJobs.idle();
        // The first Next moves forward inside the variables screen before an EditText is searched
        // for; the second, after typing, makes the screen finish.
        tapWord(vars.findViewById(res.R.id.toolbar), res.R.id.menu_item_next);
        // find returns the first EditText in depth-first order, taken here as the template's
        // single variable.
        EditText address = find(vars.findViewById(res.R.id.nav_host_fragment), EditText.class);
        address.setText("12 Elm Street");
        tapWord(vars.findViewById(res.R.id.toolbar), res.R.id.menu_item_next);
        // isFinishing shows the second Next saved the value and closed the screen.
        assertTrue(vars.isFinishing());
        // Robolectric does not route a finished Activity's result to its caller, so its result
        // code and Intent are copied to the workspace by hand.
        shadowOf(project).receiveResult(varsIntent, shadowOf(vars).getResultCode(), shadowOf(vars).getResultIntent());
        FlowJobs.idle();
        SignInSteps.screenshot(project, "flow-variables-saved");
        WorkspaceVariablesActivity again = Robolectric.buildActivity(WorkspaceVariablesActivity.class,
                FlowOpenSteps.tapMenu(project, ViewIds2.menu_variables)).setup().get();
        FlowJobs.idle();
        SignInSteps.screenshot(again, "flow-variables");
        // The reopened screen must show the variable name directly followed by the typed value.
        assertTrue(FlowJobs.shown(again.getWindow().getDecorView()), FlowJobs.shown(again.getWindow().getDecorView()).contains("Site address|12 Elm Street|"));

        WorkspacePropsActivity props = Robolectric.buildActivity(WorkspacePropsActivity.class,
                FlowOpenSteps.tapMenu(project, ViewIds2.menu_properties)).setup().get();
        FlowJobs.idle();
        // The first EditText under prop_list_container is taken as the Budget property.
        EditText budget = find(props.findViewById(ViewIds2.prop_list_container), EditText.class);
        budget.setText("12000");
        // The properties toolbar is found by type as the first Toolbar in the decor view.
        tapWord(find(props.getWindow().getDecorView(), Toolbar.class), ViewIds2.menu_item_next);
        // Here a single Next saves and finishes; no result is passed back, so the reopened screen
        // below must read the stored value on its own.
        assertTrue(props.isFinishing());
        WorkspacePropsActivity shown = Robolectric.buildActivity(WorkspacePropsActivity.class,
                FlowOpenSteps.tapMenu(project, ViewIds2.menu_properties)).setup().get();
        FlowJobs.idle();
        SignInSteps.screenshot(shown, "flow-properties");
        assertEquals("12000", find(shown.findViewById(ViewIds2.prop_list_container), EditText.class).getText().toString());
    }

    /** Taps the word a toolbar shows for its menu entry (the entry's action view), which must be on the screen. */
    private static void tapWord(Toolbar bar, int id) {
        // The entry's action view is the word shown on the toolbar, and the click goes to it
        // rather than to the menu item.
        android.view.View word = bar.getMenu().findItem(id).getActionView();
        // isShown also needs every ancestor to be visible; the message is the entry's title, so a
        // failure names the hidden entry.
        assertTrue(String.valueOf(bar.getMenu().findItem(id).getTitle()), word.isShown());
        word.performClick();
        // Idling after the click runs whatever the entry posted before the caller continues.
        FlowJobs.idle();
    }

    /**
     * The cast is guarded by isInstance, which is why the unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    static <T> T find(android.view.View v, Class<T> type) {
        // v itself is tested first, so a root of the wanted type is returned at once.
        if (type.isInstance(v)) {
            return (T) v;
        }
        // Children are searched depth-first in child order, and the first match anywhere below
        // wins.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when neither v nor any descendant is of the type.
        return null;
    }
}
