package com.belrazo.binder.ui.freemium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.placeholder.ProjectActivity;
import app.res.ViewIds2;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.google.android.material.tabs.TabLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import parcel.ParcelUtil;

/** Open a workspace; its tabs show what it holds. */
@RunWith(RobolectricTestRunner.class)
public class InternalProjectActivityTest {
    private Application app;

    @Before
    public void signOut() {
        app = RuntimeEnvironment.getApplication();
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void openWorkspaceShowsTabs() {
        WorkspaceJobs.signUp("Wendy");
        UserBinder workspace = WorkspaceJobs.newWorkspace("Renovation");
        // from the launcher: a tap on the workspace's row in Chats
        ProjectActivity a = com.belrazo.binder.ui.workflow.FlowStepJobs.open(workspace);
        TabLayout tabs = a.findViewById(ViewIds2.tabs);
        // the chat tab (id 0) and the docs tab (id 1), as ProjectActivity numbers them
        assertEquals(0, tabs.getTabAt(0).getId());
        assertEquals(1, tabs.getTabAt(1).getId());
        assertTrue(tabs.getTabAt(0).getText().toString().endsWith("chat"));
        // the workspace's chat and flow are shown in their containers
        assertNotNull(a.getSupportFragmentManager().findFragmentById(ViewIds2.chat_container));
        assertNotNull(a.getSupportFragmentManager().findFragmentById(ViewIds2.ws_container));
    }
}
