package app.workflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.res.MepClientInternal;
import app.res.ViewIds2;
import com.belrazo.binder.ui.flowlibrary.CreateFlowConversationActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.flowlibrary.FlowLibraryActivity;
import com.belrazo.binder.ui.flowlibrary.UseFlowTemplateActivity;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.mepsdk.chat.FlowWelcomeActivity;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepwl.SignInSteps;
import contact.ContactInfo;
import org.robolectric.Robolectric;
import res.ViewIds;

/** Steps of the flow-opening tests: an internal member of the org, a flow she makes from the org's template. */
public final class FlowOpenSteps {
    private FlowOpenSteps() {
    }

    /** An account the org's admin console made an internal admin of the org, signed out again. */
    public static String internal(String who) {
        String email = who + System.nanoTime() + "@example.com";
        SdkClient.getInstance().register(email, null, "Pat", who, "Secret123!", null);
        SignInSteps.idle();
        ChatsetTestUtil.makeInternal();
        app.protocol.Request admin = new app.protocol.Request("UPDATE_GROUP_MEMBER");
        admin.put("user_id", SdkClient.getInstance().getUserObjectId());
        admin.put("is_admin", Boolean.TRUE);
        SdkClient.getInstance().sendRequest(admin, null);
        SignInSteps.idle();
        SdkClient.getInstance().clearSession();
        return email;
    }

    /**
     * From the main window: new flow -> the library -> the first template -> Use -> its role given
     * to me -> Next -> the name -> Create. Returns the screen the app opens for the new flow.
     */
    public static Intent newFlow(Activity window, String name) {
        return newFlow(window, name, 0);
    }

    /** The same from the template at this row of the library (the first has a role, given to me; the second none). */
    public static Intent newFlow(Activity window, String name, int template) {
        return newFlow(window, name, template, true);
    }

    /** The same, the template's role given to me only when pickRole (else left unassigned). */
    public static Intent newFlow(Activity window, String name, int template, boolean pickRole) {
        MepClientInternal.createFlowConversation(window, null);
        FlowLibraryActivity library = Robolectric.buildActivity(FlowLibraryActivity.class,
                shadowOf(window).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        RecyclerView templates = library.findViewById(ViewIds.rv_templates);
        FlowJobs.layOut(templates);
        templates.getChildAt(template).performClick();
        UseFlowTemplateActivity preview = Robolectric.buildActivity(UseFlowTemplateActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        ((Toolbar) preview.findViewById(ViewIds2.toolbar)).getMenu().findItem(1001).getActionView().performClick();
        CreateFlowConversationActivity create = Robolectric.buildActivity(CreateFlowConversationActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        if (create.findViewById(ViewIds2.recycler_view) == null) { // the template's workspace variables first: Next
            ((Toolbar) create.findViewById(ViewIds2.toolbar)).getMenu().findItem(1002).getActionView().performClick();
            FlowJobs.idle();
        }
        RecyclerView roles = create.findViewById(ViewIds2.recycler_view);
        FlowJobs.layOut(roles);
        if (roles.getChildCount() > 0 && pickRole) { // the template's role, given to me
            com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(roles.getChildAt(0).findViewById(ViewIds2.cl_select));
            Intent picker = shadowOf(create).getNextStartedActivity();
            shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent(picker).putExtra("arg_contact_info",
                    ContactInfo.fromUserObject(MyProfileInteractorImpl.getInstance().getOrganization())));
            FlowJobs.idle();
        }
        create.findViewById(ViewIds2.btn_action).performClick();
        FlowJobs.idle();
        Fragment details = create.getSupportFragmentManager().findFragmentById(ViewIds2.fragmentContainer);
        ((EditText) ((LinearLayout) details.requireView()).getChildAt(0)).setText(name);
        ((Toolbar) create.findViewById(ViewIds2.toolbar)).getMenu().findItem(1001).getActionView().performClick();
        FlowJobs.idle();
        return SignInSteps.nextStarted();
    }

    /** A new flow opened as the app opens it: its welcome page, then Continue: the workspace screen. */
    public static InternalProjectActivity openNewFlow(Activity window, String name, int template) {
        return openNewFlow(window, name, template, true);
    }

    public static InternalProjectActivity openNewFlow(Activity window, String name, int template, boolean pickRole) {
        Activity welcome = Robolectric.buildActivity(FlowWelcomeActivity.class, newFlow(window, name, template, pickRole)).setup().get();
        FlowJobs.idle();
        welcome.findViewById(ViewIds2.btn_continue).performClick();
        InternalProjectActivity project = Robolectric.buildActivity(InternalProjectActivity.class, SignInSteps.nextStarted())
                .setup().get();
        FlowJobs.idle();
        return project;
    }

    /** Taps the workspace's menu entry (which must be offered); gives the screen it starts. */
    public static Intent tapMenu(Activity project, int id) {
        Menu menu = ((Toolbar) project.findViewById(ViewIds2.ws_toolbar)).getMenu();
        org.junit.Assert.assertTrue(String.valueOf(menu.findItem(id).getTitle()), menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        FlowJobs.idle();
        return SignInSteps.nextStarted();
    }
}
