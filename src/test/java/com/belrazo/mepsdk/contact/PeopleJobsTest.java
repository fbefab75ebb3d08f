/*
 * Covers the contacts screen reached from the profile tab. The tests check team rows with their
 * member counts, a busy teammate's presence dot on a team profile, clearing a search, and the
 * chats a person shares with the viewer on their profile. Each test signs up people with
 * nanoTime-stamped names, and the viewer is signed up last. Teams are made directly with
 * LocalSdkClient.addTeam. The screen is then opened as the viewer and read through screenshots
 * whose returned root views are searched for text. The SignedOut rule runs around each test.
 */
package com.belrazo.mepsdk.contact;

import static com.belrazo.mepsdk.ChatsetTestUtil.contactsFromProfileTab;
import static com.belrazo.mepsdk.ChatsetTestUtil.nextStarted;
import static com.belrazo.mepsdk.ChatsetTestUtil.onScreen;
import static com.belrazo.mepsdk.ChatsetTestUtil.shot;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import sdk.ViewIds;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.R;
import java.time.Duration;
import android.view.View;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import app.res.PluralsRes;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepwl.SignedOut;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Contacts, teams and profiles, from the profile tab's Contacts row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleJobsTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void teamsShowHowManyMembersTheyHave() {
        String bea = signUp("Bea", "One" + System.nanoTime());
        String cy = signUp("Cy", "Two" + System.nanoTime());
        String al = signUp("Al", "Lead");
        // One stamp shared by both team names, so a single search brings up both rows.
        String stamp = String.valueOf(System.nanoTime());
        String big = "Support " + stamp;
        String small = "Sales " + stamp;
        ((LocalSdkClient) SdkClient.getInstance()).addTeam(big, 10, al, bea, cy);
        ((LocalSdkClient) SdkClient.getInstance()).addTeam(small, 10, al, bea);

        ContactsActivity contacts = contactsFromProfileTab(al);
        ChatsetTestUtil.searchContacts(contacts, stamp);
        RecyclerView list = contacts.findViewById(R.id.contact_list);
        // scrollTo returns the team's name text. Its parent is the row that also holds the member
        // count.
        View bigRow = (View) ChatsetTestUtil.scrollTo(contacts, list, big, "i34_contacts").getParent();
        assertNotNull(ChatsetTestUtil.findText(bigRow,
                contacts.getResources().getQuantityString(PluralsRes.teamMembers, 3, 3)));
        View smallRow = (View) ChatsetTestUtil.scrollTo(contacts, list, small, "i34_contacts").getParent();
        assertNotNull(ChatsetTestUtil.findText(smallRow,
                contacts.getResources().getQuantityString(PluralsRes.teamMembers, 2, 2)));

        // Opens the Support team's profile and saves a screenshot of it.
        ChatsetTestUtil.clickRow(contacts, big);
        Intent started = nextStarted();
        TeamProfileDetailsActivity details = start(TeamProfileDetailsActivity.class, started);
        shot(details, "i34_team");
    }

    @Test
    public void aBusyTeammateShowsThePresenceDot() throws Exception {
        String last = "Busy" + System.nanoTime();
        String bea = signUp("Bea", last);
        new app.interactor.PresenceInteractorImpl().updatePresence(200, "", "", "UTC", null); // she sets herself busy
        // Lets the presence update finish while Bea is still the signed-in account, before Al
        // signs up.
        ChatsetTestUtil.idle();
        String al = signUp("Al", "Lead");
        String team = "Support " + System.nanoTime();
        ((LocalSdkClient) SdkClient.getInstance()).addTeam(team, 10, al, bea);

        ContactsActivity contacts = contactsFromProfileTab(al);
        ChatsetTestUtil.searchContacts(contacts, team.toLowerCase());
        ChatsetTestUtil.clickRow(contacts, team);
        TeamProfileDetailsActivity details = start(TeamProfileDetailsActivity.class, nextStarted());
        View row = onScreen(shot(details, "i34_team_presence"), "Bea " + last);
        // Climbs from Bea's name until an ancestor holds the view with id LJ, her avatar in that
        // row.
        while (row.findViewById(app.res.ViewIds2.LJ) == null) {
            row = (View) row.getParent();
        }
        // presenceVisible is a private field of MXCoverView, so reflection reads it. Renaming the
        // field makes getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field visible = com.belrazo.mepsdk.widget.MXCoverView.class.getDeclaredField("presenceVisible");
        visible.setAccessible(true);
        assertTrue("her busy dot", visible.getBoolean(row.findViewById(app.res.ViewIds2.LJ)));
    }

    @Test
    public void clearingTheSearchBringsTheContactsBack() {
        String bea = "Bea" + System.nanoTime();
        signUp(bea, "Partner");
        String al = signUp("Al", "Lead");
        ContactsActivity contacts = contactsFromProfileTab(al);
        Toolbar toolbar = contacts.findViewById(ViewIds.toolbar);
        toolbar.getMenu().performIdentifierAction(ViewIds.menuItemSearch, 0);
        ChatsetTestUtil.idle();
        SearchView search = (SearchView) toolbar.getMenu().findItem(ViewIds.menuItemSearch).getActionView();
        RecyclerView list = contacts.findViewById(R.id.contact_list);
        int all = list.getAdapter().getItemCount(); // the org holds earlier tests' people too, beyond the first page

        search.setQuery("nobody-matches", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A query no one matches shows the No_Match_Found text.
        assertNotNull(onScreen(shot(contacts, "i34_search_miss"), contacts.getString(R.string.No_Match_Found)));
        search.setQuery(bea.toLowerCase(), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Bea's stamped first name matches only her, so Al's own row must be gone.
        assertNull(onScreen(shot(contacts, "i34_search_bea"), "Al Lead"));
        assertNotNull(onScreen(shot(contacts, "i34_search_bea"), bea + " Partner"));

        // An empty query clears the search, so the full list returns.
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(contacts, "i34_search_cleared");
        assertTrue("the contacts back", list.getAdapter().getItemCount() >= all); // a full list may load one more team
        // and a search typed after it narrows the list again
        search.setQuery("part", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // "part" matches Bea's last name Partner but not "Al Lead", so the list narrows again
        // after clearing.
        assertNull(onScreen(shot(contacts, "i34_search_part"), "Al Lead"));
    }

    @Test
    public void someonesProfileListsTheChatsSharedWithThem() {
        String last = "Shared" + System.nanoTime();
        String bea = signUp("Bea", last);
        String al = signUp("Al", "Lead");
        String plans = "Plans " + System.nanoTime();
        String trips = "Trips " + System.nanoTime();
        // Al creates two group chats and invites Bea to each, so both should show on her profile.
        ChatsetTestUtil.invite(ChatsetTestUtil.createGroupChat(plans), bea);
        ChatsetTestUtil.invite(ChatsetTestUtil.createGroupChat(trips), bea);

        ContactsActivity contacts = contactsFromProfileTab(al);
        // Searches by Bea's unique last name before clicking her row, since the org holds people
        // from earlier tests.
        ChatsetTestUtil.searchContacts(contacts, last);
        ChatsetTestUtil.clickRow(contacts, "Bea " + last);
        ProfileDetailsActivity profile = start(ProfileDetailsActivity.class, nextStarted());
        View root = shot(profile, "i34_shared_chats");
        assertNotNull(onScreen(root, plans));
        assertNotNull(onScreen(root, trips));
    }
}
