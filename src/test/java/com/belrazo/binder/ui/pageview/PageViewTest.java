package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import app.R;
import app.model2.BinderPage;
import app.model2.PositionComment;
import java.util.List;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 11 job 4: view a file's pages, annotate a page, comment on a page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PageViewTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void fileOpenedFromTheChatShowsItsPages() throws Exception {
        ChatTestUtil.signUp("Pia");
        UserBinder chat = ChatTestUtil.createChat("Pages chat");
        FilesTestUtil.uploadFile(chat, "plan.pdf");

        PagerActivity viewer = FilesTestUtil.openFileFromChat(chat);
        Fragment shown = viewer.getSupportFragmentManager().getFragments().get(0);
        assertEquals(PageViewFragment.class, shown.getClass());
        PageViewFragment pages = (PageViewFragment) shown;
        assertNotNull(pages.viewPager.getAdapter());
        assertEquals(1, pages.viewPager.getAdapter().getCount());
        // The page on screen is the file's stored first page (a plain stand-in draws it: name - page number).
        assertTrue(ChatTestUtil.texts(viewer.getWindow().getDecorView()).contains("plan.pdf - 1"));
    }

    @Test
    public void commentPlacedOnAPageIsStoredOnIt() throws Exception {
        ChatTestUtil.signUp("Cole");
        UserBinder chat = ChatTestUtil.createChat("Review chat");
        FilesTestUtil.uploadFile(chat, "draft.pdf");
        PagerActivity viewer = FilesTestUtil.openFileFromChat(chat);
        PageViewFragment pages = (PageViewFragment) viewer.getSupportFragmentManager().getFragments().get(0);

        // A tap on the page (its comment layer reports the spot), then the comment typed and sent.
        pages.showCommentInput(120f, 300f);
        ChatTestUtil.idle();
        EditText input = viewer.findViewById(R.id.content_comment_input);
        assertTrue(input.isShown());
        input.setText("Check the totals");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        ChatTestUtil.idle();

        List<PositionComment> stored = FilesTestUtil.commentsOf((BinderPage) pages.getCurrentPageItem());
        assertEquals(1, stored.size());
        assertEquals("Check the totals", stored.get(0).getText());
        assertEquals(120, stored.get(0).getX());
    }
}
