/*
 * Drives a client group's profile as one of its managers and as a plain client, on the local
 * client. Each test signs up people with nanoTime-stamped names, so they stay apart from people
 * left by earlier tests, then does the org admin's part through raw requests: group_settings, the
 * team, and manager flags. It then signs in as the acting user and reaches the group or person
 * from the Contacts screen. It checks both what the screen lists and what SEARCH_ORG_MEMBER
 * returns for the group. orgId, filled during setup, lets teardown reset group_settings, and the
 * session is cleared before and after every test.
 */
package com.belrazo.mepsdk.contact;

import static com.belrazo.mepsdk.ChatsetTestUtil.clickRow;
import static com.belrazo.mepsdk.ChatsetTestUtil.searchContacts;
import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.findText;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.invite;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import app.protocol.Request;
import app.res.StringRes;
import app.res.ViewIds2;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A manager of a client group (made by the org's admin) removes a client from it, adds one from her profile, and
 * removes another manager (a row's long-press menu in the Managers section); a plain client of the group may not edit it.
 * (The app has no request that makes someone a manager: only the org admin names managers.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientGroupProfileTest {
    /**
     * Set when setup reads the signed-in account's org. While it stays null, teardown leaves
     * group_settings alone.
     */
    private String orgId;

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void clientGroupsOff() {
        if (orgId != null) {
            // An empty settings object turns client groups back off, so later tests start without
            // them.
            setting("{}");
        }
        SdkClient.getInstance().clearSession();
    }

    /** The org admin's setting (web console): the org's group_settings. */
    private void setting(String json) {
        // Sent with a null second argument and the response ignored: only the server's new state
        // matters.
        Request settings = new Request("UPDATE_GROUP");
        settings.setObjectId(orgId);
        settings.addDataItem("group_settings", json);
        SdkClient.getInstance().sendRequest(settings, null);
    }

    /**
     * The org admin's work outside the app: client groups turned on (the org's group_settings), a client group of the accounts,
     * the users of managerIds named its managers. Returns the group's id.
     */
    private String clientGroup(String name, String[] accounts, String... managerIds) {
        // Reads the org of whichever account is signed in at this moment, which is the one last
        // signed up.
        orgId = SdkClient.getInstance().sendRequest(new Request("READ_ORG_BY_ACCOUNT"), null).getData().getString("org_id");
        setting("{\"enable_client_group\":true}");
        // addTeam returns the new team's id, which the manager requests and the callers' server
        // checks use.
        String groupId = ((LocalSdkClient) SdkClient.getInstance()).addTeam(name, 20, accounts);
        // With no managerIds the loop does nothing and the group has no managers.
        for (String id : managerIds) {
            Request manager = new Request("UPDATE_GROUP_MEMBER");
            manager.setObjectId(groupId);
            manager.addParam("user_id", id);
            manager.addParam("is_manager", true);
            SdkClient.getInstance().sendRequest(manager, null);
        }
        return groupId;
    }

    /**
     * Measures and lays out the whole window at exactly 1080 by 40000 px, so a long list places
     * all its rows and findText can reach those below the real screen. It is called again after
     * each change so lookups see current positions.
     */
    private static View laidOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 40000);
        return root;
    }

    @Test
    public void aManagerRemovesAClient() {
        // Two separate nanoTime calls, so Cy's and Di's last names differ.
        String cyLast = "Client" + System.nanoTime();
        String diLast = "Client" + System.nanoTime();
        String cy = signUp("Cy", cyLast);
        String di = signUp("Di", diLast);
        String al = signUp("Al", "Manager" + System.nanoTime());
        String group = "Clients " + System.nanoTime();
        // Right after Al's sign-up he is the signed-in user, so his id is the one named manager.
        String groupId = clientGroup(group, new String[]{al, cy, di}, SdkClient.getInstance().getUserObjectId());
        signIn(al);

        ContactsActivity contacts = start(ContactsActivity.class, ContactsActivity.createIntent(RuntimeEnvironment.getApplication()));
        searchContacts(contacts, group.toLowerCase()); // not as the row reads: the search hint repeats what is typed
        clickRow(contacts, group);
        Intent started = nextStarted();
        assertEquals(TeamProfileDetailsActivity.class.getName(), started.getComponent().getClassName());
        TeamProfileDetailsActivity profile = start(TeamProfileDetailsActivity.class, started);
        assertNotNull("a client", findText(laidOut(profile), "Cy " + cyLast));
        assertNotNull("another client", findText(laidOut(profile), "Di " + diLast));

        // Scrolls the profile until the Edit text shows, saving a screenshot under the given name,
        // and returns that view or null.
        View edit = com.belrazo.mepsdk.ChatsetTestUtil.scrollTo(profile, null, profile.getString(StringRes.edit), "i46_client_group_edit");
        assertNotNull("a manager may edit the clients: Edit shows", edit);
        // Checks that the found view is the edit button itself, not some other view reading Edit.
        assertEquals(ViewIds2.button_edit_groups, edit.getId());
        edit.performClick();
        idle();
        // findFragmentByTag returns null and requireView throws if the edit page has not been
        // added with a view, failing the test here.
        View editPage = profile.getSupportFragmentManager().findFragmentByTag("EditClientFragment").requireView();
        laidOut(profile);
        // The match is the name's text view. Its parent is the row whose click toggles her check.
        View row = findText(editPage, "Di");
        ((View) row.getParent()).performClick(); // unchecks her
        findText(editPage, profile.getString(StringRes.save)).performClick();
        idle();

        assertNull("Di is no longer a client", findText(laidOut(profile), "Di " + diLast));
        assertNotNull("Cy still is", findText(laidOut(profile), "Cy " + cyLast));
        // Asks the server directly, so the check does not rest on the UI's own list.
        Request search = new Request("SEARCH_ORG_MEMBER");
        search.setObjectId(groupId);
        String held = SdkClient.getInstance().sendRequest(search, null).getData().toString();
        // A substring check on the whole serialized response: any mention of Di's account counts
        // as holding her.
        assertFalse("the server no longer holds her in the group", held.contains(di));
        assertTrue(held.contains(cy));
    }

    /** A finger's tap on a row of a list (the list's selection reads touches, not clicks). */
    private static void tap(View row) {
        // Climbs to the ancestor that is a direct child of the RecyclerView. The view must sit
        // inside one, or the walk runs out of parents.
        View v = row;
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        RecyclerView list = (RecyclerView) v.getParent();
        // getLeft and getTop are relative to the parent, which is the list, so this is the row's
        // centre in the list's coordinates.
        float x = v.getLeft() + v.getWidth() / 2f;
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, well under the long-press timeout, so the
        // list reads it as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void aManagerAddsAClientToAGroup() {
        String cyLast = "Client" + System.nanoTime();
        String cy = signUp("Cy", cyLast);
        String al = signUp("Al", "Manager" + System.nanoTime());
        // the org admin (outside the app) turns client groups on and makes two groups with Al in them, Cy in the first
        orgId = SdkClient.getInstance().sendRequest(new Request("READ_ORG_BY_ACCOUNT"), null).getData().getString("org_id");
        setting("{\"enable_client_group\":true}");
        String first = "Clients A" + System.nanoTime();
        String second = "Clients B" + System.nanoTime();
        ((LocalSdkClient) SdkClient.getInstance()).addTeam(first, 20, al, cy);
        // Only the second group's id is kept: it is the one Cy should join.
        String secondId = ((LocalSdkClient) SdkClient.getInstance()).addTeam(second, 20, al);
        Request internal = new Request("UPDATE_GROUP_MEMBER"); // Al is an internal user of the org
        internal.setObjectId(orgId);
        internal.addParam("user_id", SdkClient.getInstance().getUserObjectId()); // the stand-in names the user id so
        internal.addParam("role", 100);
        SdkClient.getInstance().sendRequest(internal, null);
        signIn(al);
        invite(createGroupChat("Plans with Cy"), cy);

        ContactsActivity contacts = start(ContactsActivity.class, ContactsActivity.createIntent(RuntimeEnvironment.getApplication()));
        searchContacts(contacts, cyLast);
        clickRow(contacts, "Cy " + cyLast);
        Intent started = nextStarted();
        assertEquals(ProfileDetailsActivity.class.getName(), started.getComponent().getClassName());
        ProfileDetailsActivity profile = start(ProfileDetailsActivity.class, started);
        // Cy's profile lists the client group she is in. Clicking it starts the screen for
        // choosing her groups.
        View group = findText(laidOut(profile), first);
        assertNotNull("her client group on her profile", group);
        group.performClick();
        started = nextStarted();
        assertNotNull("her groups to change", started);
        // The groups page is built from the started intent and shown, then treated as a
        // FragmentActivity to reach its views and finishing state.
        FragmentActivity groups = (FragmentActivity) com.belrazo.binder.ui.workflow.FlowStepJobs.showStarted(started);
        View other = findText(laidOut(groups), second);
        assertNotNull("the other group is offered", other);
        // Uses tap rather than performClick, because the page's selection reacts to touches.
        tap(other);
        findText(laidOut(groups), groups.getString(StringRes.save)).performClick();
        idle();

        assertTrue("the groups page closes", groups.isFinishing());
        assertNotNull("her profile lists the new group", findText(laidOut(profile), second));
        Request search = new Request("SEARCH_ORG_MEMBER");
        search.setObjectId(secondId);
        String held = SdkClient.getInstance().sendRequest(search, null).getData().toString();
        assertTrue("the server holds her in the group", held.contains(cy));
    }


    @Test
    public void aManagerRemovesAnotherManager() {
        String cy = signUp("Cy", "Client" + System.nanoTime());
        String boLast = "Manager" + System.nanoTime();
        String bo = signUp("Bo", boLast);
        // Read right after Bo's sign-up, while he is the signed-in user.
        String boId = SdkClient.getInstance().getUserObjectId(); // the stand-in names the user id so
        String alLast = "Manager" + System.nanoTime();
        String al = signUp("Al", alLast);
        String alId = SdkClient.getInstance().getUserObjectId();
        String group = "Clients " + System.nanoTime();
        // Al and Bo are both named managers, so Al can remove Bo; Cy is a plain client.
        String groupId = clientGroup(group, new String[]{al, bo, cy}, alId, boId);
        signIn(al);

        ContactsActivity contacts = start(ContactsActivity.class, ContactsActivity.createIntent(RuntimeEnvironment.getApplication()));
        searchContacts(contacts, group.toLowerCase()); // not as the row reads: the search hint repeats what is typed
        clickRow(contacts, group);
        TeamProfileDetailsActivity profile = start(TeamProfileDetailsActivity.class, nextStarted());
        View bosRow = findText(laidOut(profile), "Bo " + boLast);
        assertNotNull("Bo is listed among the managers", bosRow);
        // Climbs from Bo's name to his row, the list's direct child, so the long-press goes to the
        // row.
        while (!(bosRow.getParent() instanceof RecyclerView)) {
            bosRow = (View) bosRow.getParent();
        }
        RecyclerView sections = (RecyclerView) bosRow.getParent();
        // Counted before removal, so the drop of exactly one row can be checked after.
        int rows = sections.getAdapter().getItemCount();
        bosRow.performLongClick();
        idle();
        HomeTestUtil.choosePopupItem(2); // Remove

        assertNull("Bo is no longer listed", findText(laidOut(profile), "Bo " + boLast));
        assertEquals("his row is gone from the Managers section", rows - 1, sections.getAdapter().getItemCount());
        assertNotNull("Al still is", findText(laidOut(profile), "Al " + alLast));
        Request search = new Request("SEARCH_ORG_MEMBER");
        search.setObjectId(groupId);
        String held = SdkClient.getInstance().sendRequest(search, null).getData().toString();
        // Checked by user id, since managers were named by id rather than by account.
        assertFalse("the server no longer holds him in the group", held.contains(boId));
        assertTrue(held.contains(alId));
    }

    @Test
    public void aClientOfTheGroupMayNotEditIt() {
        String cy = signUp("Cy", "Client" + System.nanoTime());
        String al = signUp("Al", "Manager" + System.nanoTime());
        String alId = SdkClient.getInstance().getUserObjectId();
        String group = "Clients " + System.nanoTime();
        // Al is the only manager, and Cy, who is not one, signs in.
        clientGroup(group, new String[]{al, cy}, alId);
        signIn(cy);

        ContactsActivity contacts = start(ContactsActivity.class, ContactsActivity.createIntent(RuntimeEnvironment.getApplication()));
        searchContacts(contacts, group.toLowerCase()); // not as the row reads: the search hint repeats what is typed
        clickRow(contacts, group);
        TeamProfileDetailsActivity profile = start(TeamProfileDetailsActivity.class, nextStarted());
        // The button is in the layout but must not show. isShown is false if it or any ancestor is
        // not visible.
        View edit = laidOut(profile).findViewById(ViewIds2.button_edit_groups);
        assertNotNull("the clients section", edit);
        assertFalse("a client may not edit the group's clients", edit.isShown());
    }
}
