/*
 * Signs up, makes a chat holding one uploaded file and opens it from the chat. It then checks that
 * the viewer's first fragment is a PageViewFragment whose pager adapter holds one page, and that
 * the page's text of file name and page number is on screen.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** View a file's pages (commenting and annotating: PageNotesTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PageViewTest {
    @Before
    public void signOut() {
        // Runs before each test, so sign-up starts with no session, whatever ran earlier.
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void fileOpenedFromTheChatShowsItsPages() throws Exception {
        ChatTestUtil.signUp("Pia");
        UserBinder chat = ChatTestUtil.createChat("Pages chat");
        FilesTestUtil.uploadFile(chat, "plan.pdf");

        PagerActivity viewer = FilesTestUtil.openFileFromChat(chat);
        // get(0) takes whichever fragment the manager lists first; the class check below fails
        // plainly if that is not the page view, before the cast could throw.
        Fragment shown = viewer.getSupportFragmentManager().getFragments().get(0);
        assertEquals(PageViewFragment.class, shown.getClass());
        PageViewFragment pages = (PageViewFragment) shown;
        assertNotNull(pages.viewPager.getAdapter());
        // A count of 1 means the pager holds a single page for this one upload.
        assertEquals(1, pages.viewPager.getAdapter().getCount());
        // The page on screen is the file's stored first page (a plain stand-in draws it: name - page number).
        assertTrue(ChatTestUtil.texts(viewer.getWindow().getDecorView()).contains("plan.pdf - 1"));
    }
}
