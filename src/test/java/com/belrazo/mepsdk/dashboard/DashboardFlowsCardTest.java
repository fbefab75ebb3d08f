package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import app.client.SdkClient;
import app.res.ViewIds2;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6 job 1 (flows card): the dashboard's flows card lists the account's flow conversations. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFlowsCardTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void flowsCardListsMyFlow() {
        String me = ChatsetTestUtil.signUp("Fay", "Flows");
        String name = "Fay's flow " + System.nanoTime();
        FlowJobs.newFlowFromTemplate(name);
        SdkClient.getInstance().clearSession();

        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HomeTestUtil.layOut(window);
        View card = window.findViewById(ViewIds2.flow_section);
        assertTrue("flows card shown", card.isShown());
        assertNotNull("lists the flow", ChatsetTestUtil.findText(window.findViewById(ViewIds2.flow_list), name));
    }
}
