package com.belrazo.mepsdk.contact;

import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.ChatsetTestUtil.findText;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.signIn;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import app.protocol.Request;
import app.res.StringRes;
import app.res.ViewIds2;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 13 job 6: a manager of a client group (made by the org's admin) removes a client from it. */
@RunWith(RobolectricTestRunner.class)
public class ClientGroupProfileTest {
    private String orgId;

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void clientGroupsOff() {
        if (orgId != null) {
            setting("{}");
        }
        SdkClient.getInstance().clearSession();
    }

    /** The org admin's setting (web console): the org's group_settings. */
    private void setting(String json) {
        Request settings = new Request("UPDATE_GROUP");
        settings.setObjectId(orgId);
        settings.addDataItem("group_settings", json);
        SdkClient.getInstance().sendRequest(settings, null);
    }

    private static View laidOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 40000);
        return root;
    }

    @Test
    public void aManagerRemovesAClient() {
        String cyLast = "Client" + System.nanoTime();
        String diLast = "Client" + System.nanoTime();
        String cy = signUp("Cy", cyLast);
        String di = signUp("Di", diLast);
        String al = signUp("Al", "Manager" + System.nanoTime());
        // the org admin (outside the app) turns client groups on, makes the group and names Al its manager
        orgId = SdkClient.getInstance().sendRequest(new Request("READ_ORG_BY_ACCOUNT"), null).getData().getString("org_id");
        setting("{\"enable_client_group\":true}");
        String group = "Clients " + System.nanoTime();
        String groupId = ((LocalSdkClient) SdkClient.getInstance()).addTeam(group, 20, al, cy, di);
        Request manager = new Request("UPDATE_GROUP_MEMBER");
        manager.setObjectId(groupId);
        manager.addParam("user_id", SdkClient.getInstance().getAccessToken()); // the stand-in names the user id so
        manager.addParam("is_manager", true);
        SdkClient.getInstance().sendRequest(manager, null);
        signIn(al);

        ContactsActivity contacts = start(ContactsActivity.class, ContactsActivity.createIntent(RuntimeEnvironment.getApplication()));
        clickRow(contacts, group);
        Intent started = nextStarted();
        assertEquals(TeamProfileDetailsActivity.class.getName(), started.getComponent().getClassName());
        TeamProfileDetailsActivity profile = start(TeamProfileDetailsActivity.class, started);
        assertNotNull("a client", findText(laidOut(profile), "Cy " + cyLast));
        assertNotNull("another client", findText(laidOut(profile), "Di " + diLast));

        View edit = laidOut(profile).findViewById(ViewIds2.button_edit_groups);
        assertTrue("a manager may edit the clients", edit.isShown());
        edit.performClick();
        idle();
        View editPage = profile.getSupportFragmentManager().findFragmentByTag("EditClientFragment").requireView();
        laidOut(profile);
        View row = findText(editPage, "Di");
        ((View) row.getParent()).performClick(); // unchecks her
        findText(editPage, profile.getString(StringRes.save)).performClick();
        idle();

        assertNull("Di is no longer a client", findText(laidOut(profile), "Di " + diLast));
        assertNotNull("Cy still is", findText(laidOut(profile), "Cy " + cyLast));
        Request search = new Request("SEARCH_ORG_MEMBER");
        search.setObjectId(groupId);
        String held = SdkClient.getInstance().sendRequest(search, null).getData().toString();
        assertFalse("the server no longer holds her in the group", held.contains(di));
        assertTrue(held.contains(cy));
    }
}
