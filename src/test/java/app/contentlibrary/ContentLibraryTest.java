package app.contentlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import app.client.SdkClient;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flowlibrary.FlowJobs;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.binder.ui.workflow.FlowStepJobs;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.SignInSteps;
import java.time.Duration;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The org's content library (made by an admin on the web: src/main/assets/server/content_library.json)
 * counted on the dashboard's card and listed when it is tapped, for each member of the org; a board of the
 * library opens to its own files; a library file sent to a chat (long press, the chat, OK) shows there;
 * the toolbar's search lists only what matches, and closing it brings the whole list back;
 * on a board's page too, each file listed once after each search closed; the sort popup sorts
 * the library by name and by date; a search closed right after typing leaves the whole list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContentLibraryTest {
    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void eachMemberSeesTheOrgsLibraryFromTheDashboard() throws Exception {
        List<String> members = List.of(ChatsetTestUtil.signUp("Cora", "Lib"), ChatsetTestUtil.signUp("Dev", "Lib"));
        for (String member : members) {
            MainActivity window = signedIn(member);
            FilesTestUtil.shot(window, "content-library-card");
            // two boards besides the default one, and the default one's two files
            assertTrue(FilesTestUtil.onScreen(window.getWindow().getDecorView(), "4 Client resources count"));
            // the dashboard counts the library again each time it shows: a count leaves no subscription open behind it
            int open = openSubscriptions();
            app.actionitems.ClientResourcesViewModel count = new androidx.lifecycle.ViewModelProvider(window).get(app.actionitems.ClientResourcesViewModel.class);
            int[] counted = {0};
            androidx.lifecycle.Observer<Integer> counts = value -> counted[0]++;
            count.getCrCount().observeForever(counts); // the count shown now, then the new one
            count.getCRCountForRoot();
            agenda.MeetTestUtil.awaitMain(() -> counted[0] == 2);
            count.getCrCount().removeObserver(counts);
            assertEquals(Integer.valueOf(4), count.getCrCount().getValue());
            assertEquals(open, openSubscriptions());

            Activity library = openLibrary(window);
            View shown = library.getWindow().getDecorView();
            FilesTestUtil.shot(library, "content-library");
            for (String item : new String[]{"Tax Forms", "Lease Forms", "Welcome guide.pdf", "Fee schedule.pdf"}) {
                assertTrue(item, FilesTestUtil.onScreen(shown, item));
            }
            assertEquals("each listed once", 1, ChatTestUtil.texts(shown).stream().filter("Welcome guide.pdf"::equals).count());
        }
    }

    @Test
    public void aLibraryBoardOpensToItsOwnFiles() throws Exception {
        String member = ChatsetTestUtil.signUp("Eve", "Lib");
        MainActivity window = signedIn(member);
        Activity library = openLibrary(window);
        String[][] boards = {{"Tax Forms", "Tax checklist.pdf"}, {"Lease Forms", "Lease application.pdf", "Move-in checklist.pdf"}};
        for (String[] board : boards) {
            // The board's row is tapped: its page lists the board's files, not the library's top level again.
            HomeTestUtil.tapOnScreen(library, board[0]);
            Activity page = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View shown = page.getWindow().getDecorView();
            FilesTestUtil.shot(page, "content-library-" + board[0].replace(' ', '-').toLowerCase());
            for (int i = 1; i < board.length; i++) {
                assertTrue(board[i], FilesTestUtil.onScreen(shown, board[i]));
            }
            assertFalse("not the library's top level", ChatTestUtil.texts(shown).contains("Welcome guide.pdf"));
        }
    }

    @Test
    public void aLibraryBoardOpenedAsTheSessionEndsShowsTheLoadError() throws Exception {
        MainActivity window = signedIn(ChatsetTestUtil.signUp("Jon", "Lib"));
        HomeTestUtil.tapOnScreen(openLibrary(window), "Tax Forms");
        // the session ends (signed out on the server) just as the board's page opens
        SdkClient.getInstance().clearSession();
        Activity page = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.app.Dialog error = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        SignInSteps.screenshot(error.getWindow().getDecorView(), "content-library-load-error");
        assertTrue("the page says it could not load", error != null && error.isShowing()
                && FilesTestUtil.onScreen(error.getWindow().getDecorView(), page.getString(mep.R.string.error_3000_message)));
    }

    @Test
    public void aLibraryFileSentToAChatShowsThereForAnotherMember() throws Exception {
        String other = ChatsetTestUtil.signUp("Gus", "Lib");
        String me = ChatsetTestUtil.signUp("Fay", "Lib");
        String[][] sends = {{"Lease Forms", "Lease application.pdf", "Lease chat"}, {"Tax Forms", "Tax checklist.pdf", "Tax chat"}};
        for (String[] send : sends) {
            ChatTestUtil.createChat(send[2], other);
        }
        Failures failures = new Failures();
        EventBus.getDefault().register(failures);
        MainActivity window = signedIn(me);
        for (String[] send : sends) {
            // the library card -> the board -> a long press on the file -> the chat -> OK: that chat opens, showing the file
            HomeTestUtil.tapOnScreen(openLibrary(window), send[0]);
            Activity page = FlowStepJobs.showStarted(ChatTestUtil.nextStarted());
            View file = HomeTestUtil.onScreen(page, send[1]);
            while (!file.isLongClickable()) {
                file = (View) file.getParent();
            }
            file.performLongClick();
            ChatTestUtil.idle();
            Activity picker = FlowStepJobs.showStarted(ChatTestUtil.nextStarted());
            View row = HomeTestUtil.onScreen(picker, send[2]);
            while (!(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            AdapterView<?> chats = (AdapterView<?>) row.getParent();
            chats.performItemClick(row, chats.getPositionForView(row), chats.getItemIdAtPosition(chats.getPositionForView(row)));
            ChatTestUtil.idle();
            HomeTestUtil.tapOnScreen(picker, "OK");
            Activity chat = ChatTestUtil.showStarted(ChatTestUtil.nextStarted());
            FilesTestUtil.shotOfLatest(chat, "library-file-sent-" + send[2].replace(' ', '-').toLowerCase());
            assertTrue(send[1], shown(FilesTestUtil.fileBubble(chat.findViewById(ViewIds2.chat_list), send[1])));
        }
        EventBus.getDefault().unregister(failures);
        assertEquals("no open library screen failed on the copy", List.of(), failures.seen);

        SdkClient.getInstance().clearSession();
        MainActivity theirs = SignInSteps.signInToMainWindow(other, "Secret123!");
        for (String[] send : sends) {
            Activity chat = FlowStepJobs.openFromChats(theirs, send[2]);
            FilesTestUtil.shotOfLatest(chat, "library-file-seen-" + send[2].replace(' ', '-').toLowerCase());
            assertTrue(send[1], shown(FilesTestUtil.fileBubble(chat.findViewById(ViewIds2.chat_list), send[1])));
        }
    }

    @Test
    public void theSearchListsOnlyWhatMatchesAndClosingItBringsTheListBack() throws Exception {
        String member = ChatsetTestUtil.signUp("Hal", "Lib");
        MainActivity window = signedIn(member);
        Activity library = openLibrary(window);
        View shown = FilesTestUtil.layOutScreen(library);
        String[] all = {"Tax Forms", "Lease Forms", "Welcome guide.pdf", "Fee schedule.pdf"};

        FlowJobs.tap(library.findViewById(ViewIds2.menu_search)); // the toolbar's search icon opens the field
        Toolbar toolbar = library.findViewById(ViewIds2.toolbar);
        SearchView field = (SearchView) toolbar.getMenu().findItem(ViewIds2.menu_search).getActionView();
        type(field, "lease");
        FilesTestUtil.shot(library, "content-library-search-lease");
        assertTrue(FilesTestUtil.onScreen(shown, "Lease Forms"));
        assertTrue("the board's file", FilesTestUtil.onScreen(shown, "Lease application.pdf"));
        assertTrue("under the files' header", FilesTestUtil.onScreen(shown, library.getString(mep.R.string.title_content_gallery)));
        for (String other : new String[]{"Tax Forms", "Welcome guide.pdf", "Fee schedule.pdf", "Move-in checklist.pdf"}) {
            assertFalse(other, FilesTestUtil.onScreen(shown, other));
        }

        type(field, "zzz-no-such-form");
        FilesTestUtil.shot(library, "content-library-search-none");
        for (String item : all) {
            assertFalse(item, FilesTestUtil.onScreen(shown, item));
        }
        assertTrue(FilesTestUtil.onScreen(shown, library.getString(mep.R.string.empty_search_result)));

        // the toolbar's back arrow, shown while the field is open, closes the search
        java.util.ArrayList<View> back = new java.util.ArrayList<>();
        toolbar.findViewsWithText(back, toolbar.getCollapseContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        FlowJobs.tap(back.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FilesTestUtil.shot(library, "content-library-search-closed");
        for (String item : all) {
            assertTrue(item, FilesTestUtil.onScreen(shown, item));
        }
        assertEquals("each listed once", 1, ChatTestUtil.texts(shown).stream().filter("Welcome guide.pdf"::equals).count());
    }

    @Test
    public void aSearchClosedBeforeItsWaitIsOverLeavesTheWholeList() throws Exception {
        MainActivity window = signedIn(ChatsetTestUtil.signUp("Jo", "Lib"));
        Activity library = openLibrary(window);
        View shown = FilesTestUtil.layOutScreen(library);
        FlowJobs.tap(library.findViewById(ViewIds2.menu_search));
        FilesTestUtil.layOutScreen(library);
        Toolbar toolbar = library.findViewById(ViewIds2.toolbar);
        ((SearchView) toolbar.getMenu().findItem(ViewIds2.menu_search).getActionView()).setQuery("lease", false);

        // closed at once, before the search's 800 ms wait is over: no search runs after it
        java.util.ArrayList<View> back = new java.util.ArrayList<>();
        toolbar.findViewsWithText(back, toolbar.getCollapseContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        FlowJobs.tap(back.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ChatTestUtil.idle();
        for (String item : new String[]{"Tax Forms", "Lease Forms", "Welcome guide.pdf", "Fee schedule.pdf"}) {
            assertTrue(item, FilesTestUtil.onScreen(shown, item));
        }
    }

    @Test
    public void aBoardsSearchClosedListsEachFileOnce() throws Exception {
        MainActivity window = signedIn(ChatsetTestUtil.signUp("Ida", "Lib"));
        HomeTestUtil.tapOnScreen(openLibrary(window), "Lease Forms");
        Activity page = FlowStepJobs.showStarted(ChatTestUtil.nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View shown = FilesTestUtil.layOutScreen(page);
        String[] files = {"Lease application.pdf", "Move-in checklist.pdf"};
        for (String keyword : new String[]{"move-in", "zzz-no-such-form"}) {
            FlowJobs.tap(page.findViewById(ViewIds2.menu_search));
            Toolbar toolbar = page.findViewById(ViewIds2.toolbar);
            type((SearchView) toolbar.getMenu().findItem(ViewIds2.menu_search).getActionView(), keyword);
            FilesTestUtil.shot(page, "content-library-board-search-" + keyword);
            assertEquals("the match", keyword.equals("move-in"), FilesTestUtil.onScreen(shown, "Move-in checklist.pdf"));
            assertFalse("Lease application.pdf", FilesTestUtil.onScreen(shown, "Lease application.pdf"));
            java.util.ArrayList<View> back = new java.util.ArrayList<>();
            toolbar.findViewsWithText(back, toolbar.getCollapseContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            FlowJobs.tap(back.get(0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            FilesTestUtil.shot(page, "content-library-board-search-closed-" + keyword);
            for (String file : files) {
                assertEquals(file + " listed once", 1, ChatTestUtil.texts(shown).stream().filter(file::equals).count());
            }
        }
    }

    @Test
    public void theSortPopupSortsTheLibraryByNameAndByDate() throws Exception {
        MainActivity window = signedIn(ChatsetTestUtil.signUp("Ida", "Lib"));
        Activity library = openLibrary(window);
        View shown = FilesTestUtil.layOutScreen(library);
        Toolbar toolbar = library.findViewById(ViewIds2.toolbar);
        assertEquals("the toolbar holds search and sort", 2, toolbar.getMenu().size());

        // Sort by name (ascending) from the sort popup: Lease before Tax, Fee before Welcome.
        sortBy(library, mep.R.id.sort_by_name);
        FilesTestUtil.shot(library, "content-library-sorted-by-name");
        assertTrue(top(shown, "Lease Forms") < top(shown, "Tax Forms"));
        assertTrue(top(shown, "Fee schedule.pdf") < top(shown, "Welcome guide.pdf"));

        // Sort by date (ascending, as made): Tax before Lease, Welcome before Fee; tapped again, newest first.
        sortBy(library, mep.R.id.sort_by_date);
        FilesTestUtil.shot(library, "content-library-sorted-by-date");
        assertTrue(top(shown, "Tax Forms") < top(shown, "Lease Forms"));
        assertTrue(top(shown, "Welcome guide.pdf") < top(shown, "Fee schedule.pdf"));
        sortBy(library, mep.R.id.sort_by_date);
        assertTrue(top(shown, "Lease Forms") < top(shown, "Tax Forms"));
    }

    /** The toolbar's overflow button, its sort item, then the entry of the sort popup; the list laid out again. */
    private static void sortBy(Activity library, int entry) {
        Toolbar toolbar = library.findViewById(ViewIds2.toolbar);
        List<String> entries = new java.util.ArrayList<>();
        HomeTestUtil.chooseOverflowItem(toolbar, mep.R.id.menu_sort);
        android.widget.ListView popup = HomeTestUtil.listIn(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            entries.add(String.valueOf(((android.view.MenuItem) popup.getAdapter().getItem(i)).getTitle()));
        }
        assertEquals("the popup holds the two sort entries", List.of("Sort by date", "Sort by name"), entries);
        HomeTestUtil.choosePopupItem(entry);
        FilesTestUtil.layOutScreen(library);
    }

    private static int top(View shown, String text) {
        assertTrue(text, FilesTestUtil.onScreen(shown, text));
        return HomeTestUtil.top(FilesTestUtil.findText(shown, text));
    }

    /** How many lists and events the server keeps sending this client (the stand-in's open subscriptions). */
    private static int openSubscriptions() throws ReflectiveOperationException {
        java.lang.reflect.Field subs = SdkClient.getInstance().getClass().getDeclaredField("subs");
        subs.setAccessible(true);
        return ((java.util.Map<?, ?>) subs.get(SdkClient.getInstance())).size();
    }

    /** Signs this member in from the launcher; the dashboard's card order is applied a moment later. */
    private static MainActivity signedIn(String member) {
        SdkClient.getInstance().clearSession();
        MainActivity window = SignInSteps.signInToMainWindow(member, "Secret123!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return window;
    }

    /** Types the keyword into the field; the list follows once the search's 800 ms wait is over and the server answered. */
    private static void type(SearchView field, String keyword) {
        field.setQuery(keyword, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ChatTestUtil.idle();
    }

    private static boolean shown(View view) {
        return view != null && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /** What EventBus swallows: an exception a subscriber (an open screen) threw on an event. */
    public static class Failures {
        final List<Throwable> seen = new java.util.ArrayList<>();

        @Subscribe
        public void on(SubscriberExceptionEvent event) {
            seen.add(event.throwable);
        }
    }

    /** The dashboard's library card tapped: the library's screen. */
    private static Activity openLibrary(MainActivity window) {
        window.findViewById(ViewIds2.client_resources_card).performClick();
        ChatTestUtil.idle();
        Activity library = Robolectric.buildActivity(MXStackActivity.class, ChatTestUtil.nextStarted()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return library;
    }
}
