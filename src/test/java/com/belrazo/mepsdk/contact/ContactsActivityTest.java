/*
 * Checks the contacts screen: the org's people are listed, a search narrows them, and the filter
 * screen's Internal and clients (Offline) choices split the members. It also checks that the
 * chosen filter's button stays readable. The session is cleared before each test. Each
 * makeInternal or setRole call directly follows the sign-up it applies to, and the viewer signs up
 * last. Filters go through chosen, which runs the filter screen started for a result and hands its
 * result back to the contacts screen by hand. filtered then adds a search, since the org also
 * holds people from earlier tests.
 */
package com.belrazo.mepsdk.contact;

import static com.belrazo.mepsdk.ChatsetTestUtil.findText;
import static com.belrazo.mepsdk.ChatsetTestUtil.idle;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.belrazo.binder.ui.flowlibrary.FlowJobs.tap;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import app.client.SdkClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepwl.R;
import org.robolectric.RuntimeEnvironment;
import sdk.ViewIds;
import java.time.Duration;

/** Browse and search contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    /**
     * Lays the window out at 1080 by 40000 px so every row is placed and findText can reach it
     * without scrolling.
     */
    private static View laidOut(ContactsActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 40000);
        return root;
    }

    @Test
    public void showsTheOrgsPeople() {
        // Al signs up last, so the screen opens as Al and must list Bea.
        signUp("Bea", "Colleague");
        signUp("Al", "Owner");
        ContactsActivity activity = start(ContactsActivity.class,
                ContactsActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertNotNull(findText(laidOut(activity), "Bea Colleague"));
    }

    @Test
    public void aSearchShowsOnlyWhoMatches() {
        signUp("Bea", "Colleague");
        signUp("Al", "Owner");
        ContactsActivity activity = start(ContactsActivity.class,
                ContactsActivity.createIntent(RuntimeEnvironment.getApplication()));
        Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
        MenuItem searchItem = toolbar.getMenu().findItem(ViewIds.menuItemSearch);
        // Expands the search action so its SearchView is set up. The idle lets that take effect
        // before it is read.
        toolbar.getMenu().performIdentifierAction(ViewIds.menuItemSearch, 0);
        idle();
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setQuery("nobody-matches", false);
        // Moves the main looper's clock on by a second so any delayed search work has run before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(findText(laidOut(activity), "Bea Colleague"));

        searchView.setQuery("bea", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(findText(laidOut(activity), "Bea Colleague"));
    }

    /** Profile > Contacts > Filter > Internal > Done lists the internal members, no client. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theInternalFilterListsInternalMembersAndNoClient() {
        signUp("Cleo", "Inside"); // a client
        // Cleo gets no makeInternal and so stays a client. Ida, Ian and the viewer Vic are made
        // internal.
        signUp("Ida", "Inside");
        ChatsetTestUtil.makeInternal();
        signUp("Ian", "Inside");
        ChatsetTestUtil.makeInternal();
        String viewer = signUp("Vic", "Viewer");
        ChatsetTestUtil.makeInternal();
        ContactsActivity contacts = filtered(viewer, R.string.Internal, "Inside");
        // scrollTo returns null when the name never shows, so a null means the filter left Cleo
        // out.
        assertNull(ChatsetTestUtil.scrollTo(contacts, null, "Cleo Inside", "i64_internal_filter"));
        assertNotNull(ChatsetTestUtil.scrollTo(contacts, null, "Ian Inside", "i64_internal_filter"));
        assertNotNull(ChatsetTestUtil.scrollTo(contacts, null, "Ida Inside", "i64_internal_filter"));
    }

    /** The clients-only choice (labelled Offline) lists the org's clients, no internal member, not me. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theClientsFilterListsClientsAndNoInternalMember() {
        // Cleo and Cody stay clients. Ida and the viewer Vic are made internal.
        signUp("Cleo", "Outsider");
        signUp("Cody", "Outsider");
        signUp("Ida", "Outsider");
        ChatsetTestUtil.makeInternal();
        String viewer = signUp("Vic", "Outsider");
        ChatsetTestUtil.makeInternal();
        ContactsActivity contacts = filtered(viewer, R.string.Offline, "Outsider");
        assertNotNull(ChatsetTestUtil.scrollTo(contacts, null, "Cleo Outsider", "i76_clients_filter"));
        assertNotNull(ChatsetTestUtil.scrollTo(contacts, null, "Cody Outsider", "i76_clients_filter"));
        assertNull(ChatsetTestUtil.scrollTo(contacts, null, "Ida Outsider", "i76_clients_filter"));
        // Vic is the viewer: the clients choice must leave out himself as well as the internal
        // Ida.
        assertNull(ChatsetTestUtil.scrollTo(contacts, null, "Vic Outsider", "i76_clients_filter"));
    }

    /** People the org gave the client role are listed to an internal member under All (by name), under the clients choice, not under Internal. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void peopleGivenTheClientRoleAreListedUnderAllAndTheClientsChoice() {
        // A last name unique to this test, so a search on it matches only these two clients.
        String last = "Role" + System.nanoTime();
        String[] clients = {"Cara " + last, "Cole " + last};
        for (String client : clients) {
            // Signs up each client by first name and the shared last name, then gives that account
            // the client role.
            signUp(client.split(" ")[0], last);
            ChatsetTestUtil.setRole(0); // the org's client
        }
        String viewer = signUp("Vic", "Viewer");
        ChatsetTestUtil.makeInternal();
        ContactsActivity all = ChatsetTestUtil.contactsFromProfileTab(viewer);
        for (String client : clients) {
            ChatsetTestUtil.searchContacts(all, client.toLowerCase());
            // The screenshot's name ends with the first four letters of each name, "Cara" or
            // "Cole", so the two shots stay apart.
            assertNotNull(client, ChatsetTestUtil.scrollTo(all, null, client, "i82_all_" + client.substring(0, 4)));
        }
        // Each filter opens its own contacts screen from the profile tab, searched by the
        // lowercased shared last name.
        ContactsActivity external = filtered(viewer, R.string.Offline, last.toLowerCase());
        ContactsActivity internal = filtered(viewer, R.string.Internal, last.toLowerCase());
        for (String client : clients) {
            assertNotNull(client, ChatsetTestUtil.scrollTo(external, null, client, "i82_clients_filter"));
            assertNull(client, ChatsetTestUtil.scrollTo(internal, null, client, "i82_internal_filter"));
        }
    }

    /** The chosen filter reads on its button: the label contrasts with the button's tint, the icon beside it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theChosenFilterIsReadable() {
        String viewer = signUp("Vic", "Chooser");
        ChatsetTestUtil.makeInternal();
        ContactsActivity contacts = chosen(viewer, R.string.Offline);
        ChatsetTestUtil.shot(contacts, "i85_chosen_filter");
        android.widget.TextView label = contacts.findViewById(R.id.filterLabel);
        View button = contacts.findViewById(R.id.filterButton);
        // Draws the button into a bitmap of its own size. The pixel at (2, 2), near its corner, is
        // taken as the tint behind the label.
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(button.getWidth(), button.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        button.draw(new android.graphics.Canvas(drawn));
        org.junit.Assert.assertTrue("the label contrasts with the tint",
                androidx.core.graphics.ColorUtils.calculateContrast(label.getCurrentTextColor(), drawn.getPixel(2, 2)) >= 3);
        // The end icon, drawn as placed after the label's text: its first 2dp (4 px) are clear, a gap beside the text.
        android.graphics.Bitmap icon = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        // getCompoundDrawables gives left, top, right, bottom, so index 2 is the icon at the
        // label's end, drawn at its own bounds.
        label.getCompoundDrawables()[2].draw(new android.graphics.Canvas(icon));
        // A buffer for the icon's first 4 columns over 40 rows: 4 × 40 = 160 pixels, read with a
        // stride of 4. All must be fully transparent.
        int[] gap = new int[4 * 40];
        icon.getPixels(gap, 0, 4, 0, 0, 4, 40);
        org.junit.Assert.assertTrue("the icon beside the label", java.util.Arrays.stream(gap).allMatch(p -> android.graphics.Color.alpha(p) == 0));
    }

    /** Profile > Contacts > Filter > the choice > Done, then a search for query (the org holds earlier tests' people too). */
    private static ContactsActivity filtered(String viewer, int choice, String query) {
        ContactsActivity contacts = chosen(viewer, choice);
        // Opens the search action by a tap on its menu view, then sets the query on the SearchView
        // held in the toolbar menu.
        tap(contacts.findViewById(ViewIds.menuItemSearch));
        idle();
        ((SearchView) ((Toolbar) contacts.findViewById(ViewIds.toolbar)).getMenu().findItem(ViewIds.menuItemSearch).getActionView())
                .setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return contacts;
    }

    /** Profile > Contacts > Filter > the choice > Done. */
    private static ContactsActivity chosen(String viewer, int choice) {
        ContactsActivity contacts = ChatsetTestUtil.contactsFromProfileTab(viewer);
        ChatsetTestUtil.shot(contacts, "i64_contacts");
        tap(contacts.findViewById(R.id.filterButton));
        idle();
        ShadowActivity screen = shadowOf(contacts);
        // The filter screen is the activity the contacts screen started for a result. Its intent
        // is used to build that screen.
        ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
        MXStackActivity filter = Robolectric.buildActivity(MXStackActivity.class, started.intent).setup().get();
        idle();
        tap(findText(filter.getWindow().getDecorView(), filter.getString(choice)));
        tap(findText(filter.getWindow().getDecorView(), filter.getString(R.string.Done)));
        idle();
        // Hands the filter screen's result code and intent back to the contacts screen, as a real
        // result would be.
        screen.receiveResult(started.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        idle();
        return contacts;
    }
}
