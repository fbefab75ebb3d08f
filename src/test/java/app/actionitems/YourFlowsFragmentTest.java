package app.actionitems;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import androidx.appcompat.widget.SearchView;
import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.interactor.UseTemplateData;
import app.interactor.UserBinderInteractorImpl;
import app.interactor.WorkflowLibraryInteractor;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.freemium.WorkspaceJobs;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.SignedOut;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The list of my flows shows the flows I am in. */
@RunWith(RobolectricTestRunner.class)
public class YourFlowsFragmentTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    /** Owen makes a flow of that name as the new-flow screens send it (blank) and invites me; returns my email. */
    private static String owensFlowWithMe(String me, String name) {
        WorkspaceJobs.signUp("Owen");
        final String[] made = new String[1];
        // Except for the name, the arguments are nulls, empties, false, -1 and 0, matching a blank
        // flow.
        new WorkflowLibraryInteractor().useTemplate(new UseTemplateData(null, name, null, "", false, -1, null, null,
                null, 0, false, "", false, false, Collections.<String>emptyList(), Collections.<String, Object>emptyMap(),
                Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap(), null, null, null),
                new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String boardId) {
                        // A one-slot array receives the board id, since an anonymous class cannot
                        // assign a local variable.
                        made[0] = boardId;
                    }
                });
        // Lets the asynchronous callback run; without it, made[0] would still be null when the
        // flow is queried.
        ChatsetTestUtil.idle();
        final UserBinder[] flow = new UserBinder[1];
        new UserBinderInteractorImpl().queryUserBinder(made[0], new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                flow[0] = binder;
            }
        });
        // Lets the query's callback fill flow[0] before the invite uses it.
        ChatsetTestUtil.idle();
        WorkspaceJobs.invite(flow[0], me);
        // Signing out leaves the session free for me to sign in.
        SdkClient.getInstance().clearSession();
        return me;
    }

    /** Signs me in and opens what the dashboard's flows card "see all" opens. */
    private static Activity openMyFlows(String me) throws Exception {
        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        // The stack activity class is picked by Navigator from the argument 8, and the fragment is
        // shown under its TAG.
        com.belrazo.binder.ui.util.FragmentNavigator.showFragment(window, Navigator.getStackActivityClass(8),
                YourFlowsFragment.class.getName(), null, YourFlowsFragment.TAG);
        Intent open = ChatsetTestUtil.nextStarted();
        // The class is resolved from the started intent's component, so the test builds whichever
        // activity showFragment chose.
        Activity list = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(open.getComponent().getClassName()), open)
                .setup().get();
        ChatsetTestUtil.idle();
        return list;
    }

    @Test
    public void myFlowsListsAFlowIAmIn() throws Exception {
        String name = "Owen's flow " + System.nanoTime();
        String me = owensFlowWithMe(SignInSteps.account("Yara", "Secret123!"), name);
        Activity list = openMyFlows(me);
        // The flow must be listed by its full name.
        assertNotNull("listed: " + name, HomeTestUtil.shown(list, name));
    }

    @Test
    public void searchFindsMyFlowByAMembersName() throws Exception {
        String name = "Budget plan " + System.nanoTime();
        String me = owensFlowWithMe(SignInSteps.account("Yves", "Secret123!"), name);
        Activity list = openMyFlows(me);
        // the flow's name lacks "Owen": the server finds it by its member Owen
        MenuItem search = shadowOf(list).getOptionsMenu().findItem(ViewIds2.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Owen", true);
        ChatsetTestUtil.idle();
        assertNotNull("found by member: " + name, HomeTestUtil.shown(list, name));
    }
}
