package app.workflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepwl.SignInSteps;
import contact.ContactInfo;
import org.robolectric.Robolectric;
import res.ViewIds;

/** Steps of the flow-opening tests (issue 26): an internal member of the org, a flow she makes from the org's template. */
public final class FlowOpenSteps {
    private FlowOpenSteps() {
    }

    /** An account the org's admin made an internal member, signed out again. */
    public static String internal(String who) {
        String email = who + System.nanoTime() + "@example.com";
        SdkClient.getInstance().register(email, null, "Pat", who, "Secret123!", null);
        SignInSteps.idle();
        ChatsetTestUtil.makeInternal();
        SdkClient.getInstance().clearSession();
        return email;
    }

    /**
     * From the main window: new flow -> the library -> the first template -> Use -> its role given
     * to me -> Next -> the name -> Create. Returns the screen the app opens for the new flow.
     */
    public static Intent newFlow(Activity window, String name) {
        MepClientInternal.createFlowConversation(window, null);
        FlowLibraryActivity library = Robolectric.buildActivity(FlowLibraryActivity.class,
                shadowOf(window).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        RecyclerView templates = library.findViewById(ViewIds.rv_templates);
        FlowJobs.layOut(templates);
        templates.getChildAt(0).performClick();
        UseFlowTemplateActivity preview = Robolectric.buildActivity(UseFlowTemplateActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        ((Toolbar) preview.findViewById(ViewIds2.toolbar)).getMenu().findItem(1001).getActionView().performClick();
        CreateFlowConversationActivity create = Robolectric.buildActivity(CreateFlowConversationActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        FlowJobs.idle();
        RecyclerView roles = create.findViewById(ViewIds2.recycler_view);
        FlowJobs.layOut(roles);
        roles.getChildAt(0).findViewById(ViewIds2.cl_select).performClick();
        Intent picker = shadowOf(create).getNextStartedActivity();
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent(picker).putExtra("arg_contact_info",
                ContactInfo.fromUserObject(MyProfileInteractorImpl.getInstance().getOrganization())));
        FlowJobs.idle();
        create.findViewById(ViewIds2.btn_action).performClick();
        FlowJobs.idle();
        Fragment details = create.getSupportFragmentManager().findFragmentById(ViewIds2.fragmentContainer);
        ((EditText) ((LinearLayout) details.requireView()).getChildAt(0)).setText(name);
        ((Toolbar) create.findViewById(ViewIds2.toolbar)).getMenu().findItem(1001).getActionView().performClick();
        FlowJobs.idle();
        return SignInSteps.nextStarted();
    }
}
