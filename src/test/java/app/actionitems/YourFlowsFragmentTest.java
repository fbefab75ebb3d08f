package app.actionitems;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.interactor.UseTemplateData;
import app.interactor.UserBinderInteractorImpl;
import app.interactor.WorkflowLibraryInteractor;
import app.model2.UserBinder;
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

/** Issue 9 job 7: the list of my flows shows the flows I am in. */
@RunWith(RobolectricTestRunner.class)
public class YourFlowsFragmentTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void myFlowsListsAFlowIAmIn() throws Exception {
        String me = SignInSteps.account("Yara", "Secret123!");
        WorkspaceJobs.signUp("Owen");
        String name = "Owen's flow " + System.nanoTime();
        // Owen makes a flow conversation as the new-flow screens send it (blank), and invites me
        final String[] made = new String[1];
        new WorkflowLibraryInteractor().useTemplate(new UseTemplateData(null, name, null, "", false, -1, null, null,
                null, 0, false, "", false, false, Collections.<String>emptyList(), Collections.<String, Object>emptyMap(),
                Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap(), null, null, null),
                new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String boardId) {
                        made[0] = boardId;
                    }
                });
        ChatsetTestUtil.idle();
        final UserBinder[] flow = new UserBinder[1];
        new UserBinderInteractorImpl().queryUserBinder(made[0], new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                flow[0] = binder;
            }
        });
        ChatsetTestUtil.idle();
        WorkspaceJobs.invite(flow[0], me);
        SdkClient.getInstance().clearSession();

        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        // what the dashboard's flows card "see all" opens
        com.belrazo.binder.ui.util.FragmentNavigator.showFragment(window, Navigator.getStackActivityClass(8),
                YourFlowsFragment.class.getName(), null, YourFlowsFragment.TAG);
        Intent open = ChatsetTestUtil.nextStarted();
        Activity list = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(open.getComponent().getClassName()), open)
                .setup().get();
        ChatsetTestUtil.idle();
        assertNotNull("listed: " + name, HomeTestUtil.shown(list, name));
    }
}
