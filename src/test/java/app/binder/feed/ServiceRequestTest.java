/*
 * Drives the service-request screens end to end. Each test builds an account whose org has service
 * requests on and has a channel, signs in through the launcher, opens the requests list from the
 * dashboard card, and acts on it by tapping text on screen. New screens come from the next
 * recorded intent and are brought up with start, because Robolectric records activity starts but
 * runs none of them. Agent actions are played by sending requests straight through SdkClient. The
 * list is then checked through its tab labels, the text on screen and vertical positions. The org
 * setting is kept in caps so the teardown can send it again after each test.
 */
package app.binder.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.model2.UserBinder;
import app.protocol.Request;
import app.res.R;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepsdk.subscription.ChannelSteps;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the dashboard's service requests card, on a phone's screen, a request made with a
 * file shows as open, its page lists the file; once an agent closes it, it shows as closed. A request with no title
 * is not sent. After sign-in the card lists the open requests. The Sort sheet's two
 * rows sort the requests by last activity and by created time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceRequestTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    /**
     * Builds the activity for a recorded intent and runs it through create, start and resume, then
     * calls SignInSteps.idle before handing it back; every screen this file opens goes through
     * here.
     */
    private static MXStackActivity start(Intent intent) {
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        SignInSteps.idle();
        return screen;
    }

    /**
     * Only accountWithChannel sets this. JUnit makes a new instance for each test, so it stays
     * null in any test that never builds such an account.
     */
    private Request caps;

    @After
    public void serviceRequestsOff() {
        // The send is skipped when no account was set up, so a test that fails before
        // accountWithChannel has nothing to send.
        if (caps != null) {
            SdkClient.getInstance().sendRequest(caps, null);
        }
    }

    /** An account of an org whose admin turned service requests on and set up a channel (on the server, outside the app). */
    private String accountWithChannel() {
        String email = SignInSteps.account("Sr", "secret-1");
        SdkClient.getInstance().login(email, null, "secret-1", null, null);
        SignInSteps.idle();
        // Kept in the caps field so the @After method can send it again once the test ends.
        caps = ChannelSteps.orgCaps("{\"enable_service_request\":true}");
        Request channel = new Request("CREATE_SR_CHANNEL");
        // Login has to come first, because this group id is read from the signed-in profile's org.
        channel.setGroupId(MyProfileInteractorImpl.getInstance().getOrgId());
        channel.addParam("name", "Billing");
        channel.addParam("sequence", 7);
        SdkClient.getInstance().sendRequest(channel, null);
        // The session is cleared so openRequests can sign the returned email in again through the
        // launcher, as a user would.
        SdkClient.getInstance().clearSession();
        return email;
    }

    /** Signed in from the launcher: the dashboard's card opens the requests. */
    private static MXStackActivity openRequests(String email) {
        // Tapping the card's title only records the started intent; nextStarted picks it up and
        // start runs it.
        Activity main = SignInSteps.signInToMainWindow(email, "secret-1");
        HomeTestUtil.tapOnScreen(main, main.getString(R.string.home_sr_title));
        return start(SignInSteps.nextStarted());
    }

    /** The list's New request button: the form it opens, its title and description typed in. */
    private static MXStackActivity fillForm(MXStackActivity list, String title, String description) {
        HomeTestUtil.tapOnScreen(list, list.getString(R.string.more_new_request));
        // The form is the next screen started after the tap. Both fields are found by their hint
        // text, so the form must show exactly these two hints.
        MXStackActivity form = start(SignInSteps.nextStarted());
        field(form.getWindow().getDecorView(), list.getString(R.string.more_new_request_title_hint)).setText(title);
        field(form.getWindow().getDecorView(), list.getString(R.string.more_new_request_description_hint)).setText(description);
        return form;
    }

    /**
     * Depth-first search from view for the first EditText whose hint equals the given text. The
     * child loop runs only for view groups, and null comes back when nothing in the tree matches,
     * in which case fillForm's setText throws.
     */
    private static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The fragment currently in the screen's container; the tests read the requests list's tab
     * layout from its view.
     */
    private static Fragment page(MXStackActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void requestWithAFileIsOpenThenClosed() throws Exception {
        MXStackActivity list = openRequests(accountWithChannel());
        MXStackActivity form = fillForm(list, "Invoice is wrong", "March invoice counts twice");
        // Attach files: the receipt picked in the system's file picker
        File receipt = new File(form.getCacheDir(), "receipt.pdf");
        // A small file written to the app's cache, so the picker result below has a real file URI
        // to hand back.
        try (FileOutputStream out = new FileOutputStream(receipt)) {
            out.write("%PDF-1.4 receipt".getBytes());
        }
        HomeTestUtil.tapOnScreen(form, form.getString(R.string.more_new_request_attach));
        // The attach tap asks for a result. The system picker never runs: its intent is answered
        // directly with RESULT_OK and the receipt's URI.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(receipt)));
        SignInSteps.idle();
        assertNotNull("the picked file shows", HomeTestUtil.onScreen(form, "receipt.pdf"));
        SignInSteps.screenshot(form, "sr_form");
        HomeTestUtil.tapOnScreen(form, form.getString(R.string.more_new_request_submit));
        // Waits for the form to close. Each pass sleeps 50 ms of real time and moves the main
        // looper clock by 1 s, so 2400 passes allow at most 120 s of real time, or 2400 s on the
        // looper, before the assertion below fails.
        for (int i = 0; i < 2400 && !form.isFinishing(); i++) {
            Thread.sleep(50); // the file uploads into the new request
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        assertTrue(form.isFinishing());

        // The list screen stays open under the form, so its tab labels show the new count without
        // reopening it.
        TabLayout tabs = page(list).requireView().findViewById(R.id.tab_layout);
        assertEquals("Open count: 1", String.valueOf(tabs.getTabAt(0).getText()));
        SignInSteps.screenshot(list, "sr_list");
        // the request's row opens its page: titled with the request, listing its file, which opens
        HomeTestUtil.tapOnScreen(list, "Invoice is wrong");
        MXStackActivity requestPage = start(SignInSteps.nextStarted());
        SignInSteps.screenshot(requestPage, "sr_page");
        assertNotNull("titled", HomeTestUtil.onScreen(requestPage, "Invoice is wrong"));
        HomeTestUtil.tapOnScreen(requestPage, "receipt.pdf");
        // Only the class of the recorded intent is checked; the viewer itself is never run.
        assertEquals(PagerActivity.class.getName(), SignInSteps.nextStarted().getComponent().getClassName());

        // The close comes from outside the app; the list has to reflect it with no tap by the
        // user.
        agentCloses("Invoice is wrong");

        // After the second tab is selected and the loop idles, the first tab's label drops to zero
        // and the second lists the closed request.
        tabs.getTabAt(1).select();
        SignInSteps.idle();
        assertEquals("Open count: 0", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("Closed count: 1", String.valueOf(tabs.getTabAt(1).getText()));
        assertNotNull(HomeTestUtil.onScreen(list, "Invoice is wrong"));
    }

    /** An agent closes the user's request of that title (acd_sr_status 40), as the server's side does. */
    private static void agentCloses(String title) {
        List<UserBinder> boards = new app.workspace.BoardSyncAdapter(SdkClient.getInstance()).getItems();
        SignInSteps.idle(); // the server's answer fills the list
        String boardId = null;
        // Scans every board for one with status 10 and the given title; when several match, the
        // last one wins.
        for (UserBinder b : boards) {
            if (b.getAcdSrStatus() == 10 && title.equals(app.util2.BinderUtil.getMeetTitle(b))) {
                boardId = b.getBoardId();
            }
        }
        Request close = new Request("UPDATE_BOARD");
        close.setObjectId(boardId);
        close.addParam("acd_sr_status", 40);
        SdkClient.getInstance().sendRequest(close, null);
        SignInSteps.idle();
    }

    /** After a fresh sign-in, the dashboard's card lists the user's open requests; a tap opens one; a closed one goes. */
    @Test
    public void openRequestsShowOnTheCardAfterSignIn() {
        // The email is kept because the same account signs in a second time below.
        String email = accountWithChannel();
        MXStackActivity list = openRequests(email);
        for (String title : new String[]{"Printer jams", "VPN drops"}) {
            MXStackActivity form = fillForm(list, title, title + " since Monday");
            HomeTestUtil.tapOnScreen(form, form.getString(R.string.more_new_request_submit));
            // Unlike the file upload above, no wait loop comes before this check.
            assertTrue(form.isFinishing());
        }
        // Signs out so the second sign-in below loads the dashboard card from the start.
        SdkClient.getInstance().clearSession();

        Activity main = SignInSteps.signInToMainWindow(email, "secret-1");
        SignInSteps.screenshot(main, "sr_card");
        assertNotNull(HomeTestUtil.onScreen(main, "Printer jams"));
        assertNotNull(HomeTestUtil.onScreen(main, "VPN drops"));
        // With open requests on the card, the tip text for starting one is expected to be absent.
        assertNull("no hint to start one", HomeTestUtil.onScreen(main, main.getString(R.string.home_sr_tips)));
        HomeTestUtil.tapOnScreen(main, "VPN drops");
        MXStackActivity requestPage = start(SignInSteps.nextStarted());
        assertNotNull("its page", HomeTestUtil.onScreen(requestPage, "VPN drops"));

        // a request an agent closes leaves the card
        agentCloses("Printer jams");
        // Checked on the same main window, with no refresh step between the close and the check.
        assertNull(HomeTestUtil.onScreen(main, "Printer jams"));
        assertNotNull(HomeTestUtil.onScreen(main, "VPN drops"));
    }

    @Test
    public void requestWithoutTitleIsNotSent() {
        MXStackActivity list = openRequests(accountWithChannel());
        // An empty title with a filled description makes the title the only field that can block
        // the send.
        MXStackActivity form = fillForm(list, "", "No title given");
        HomeTestUtil.tapOnScreen(form, form.getString(R.string.more_new_request_submit));

        // The form staying open and the open count staying at 0 together show that nothing was
        // sent.
        assertFalse(form.isFinishing());
        TabLayout tabs = page(list).requireView().findViewById(R.id.tab_layout);
        assertEquals("Open count: 0", String.valueOf(tabs.getTabAt(0).getText()));
    }

    @Test
    public void sortSheetSortsByLastActivityOrCreatedTime() throws Exception {
        MXStackActivity list = openRequests(accountWithChannel());
        for (String title : new String[]{"Older request", "Newer request"}) {
            MXStackActivity form = fillForm(list, title, title + " text");
            HomeTestUtil.tapOnScreen(form, form.getString(R.string.more_new_request_submit));
            assertTrue(form.isFinishing());
            // A 5 ms pause between the two creations keeps their creation times apart, so the
            // created-time order is fixed: Older request is made first and Newer request second.
            Thread.sleep(5);
        }
        // a message in the older request: its last activity is the latest
        String older = null;
        // Picks the board id of the request titled Older request; the ternary keeps the previous
        // value for every other board.
        for (UserBinder b : new app.workspace.BoardSyncAdapter(SdkClient.getInstance()).getItems()) {
            older = "Older request".equals(app.util2.BinderUtil.getMeetTitle(b)) ? b.getBoardId() : older;
        }
        app.interactor.FeedLoaderImpl comments = new app.interactor.FeedLoaderImpl();
        comments.markRead(new app.model2.Board(older), null);
        comments.createComment("Any news?", null, java.util.Collections.emptyList(), null, null);
        SignInSteps.idle();

        // Each row holds the sheet label to tap, then the title expected higher, then the one
        // expected lower. Created time puts Newer request on top; last activity puts Older request
        // on top because of its comment.
        String[][] ways = {{list.getString(R.string.more_sort_created_time), "Newer request", "Older request"},
                {list.getString(R.string.more_sort_last_activity), "Older request", "Newer request"}};
        for (String[] way : ways) {
            HomeTestUtil.tapOnScreen(list, list.getString(R.string.more_sort));
            android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue("the sort sheet", sheet.isShowing());
            View shown = sheet.getWindow().getDecorView();
            // The sheet's decor view is measured at exactly 720 px wide and at most 1280 px high,
            // then laid out at its measured height, so the screenshot has a real size.
            shown.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            shown.layout(0, 0, 720, shown.getMeasuredHeight());
            // The file name takes the first five letters of the expected top title; for example,
            // Newer request gives i69_sr_sort_sheet_Newer.
            SignInSteps.screenshot(shown, "i69_sr_sort_sheet_" + way[1].substring(0, 5));
            com.belrazo.mepsdk.ChatsetTestUtil.clickIn(sheet, way[0]);
            assertFalse("closed once picked", sheet.isShowing());
            SignInSteps.screenshot(list, "i69_sr_sorted_" + way[1].substring(0, 5));
            // A smaller top value means higher on screen, so the expected first title must sit
            // above the other.
            assertTrue(way[0] + ": " + way[1] + " first", HomeTestUtil.top(HomeTestUtil.onScreen(list, way[1]))
                    < HomeTestUtil.top(HomeTestUtil.onScreen(list, way[2])));
        }
    }

    /** A tap on the Sort sheet's Created time row, beside its label, picks it as a tap on the other row does. */
    @Test
    public void sortSheetRowTappedBesideItsLabelSorts() {
        MXStackActivity list = openRequests(accountWithChannel());
        HomeTestUtil.tapOnScreen(list, list.getString(R.string.more_sort));
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        HomeTestUtil.tapAround(sheet.findViewById(R.id.second_sort_option));
        SignInSteps.idle();
        assertFalse("closed once picked", sheet.isShowing());
        HomeTestUtil.tapOnScreen(list, list.getString(R.string.more_sort));
        android.app.Dialog again = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The sheet is opened again to read its state; the second option's icon being VISIBLE is
        // taken as the mark that Created time is the chosen sort.
        assertEquals("Created time is the sort now", View.VISIBLE, again.findViewById(R.id.second_sort_icon).getVisibility());
        // Dismissed so no sheet is left showing after the test.
        again.dismiss();
    }
}
