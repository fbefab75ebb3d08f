package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import app.R;
import app.client.SdkClient;
import app.model2.BinderPage;
import app.model2.UserBinder;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.page.PageFragment;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Comments typed on a page of a chat's file (from the comment button, and placed by a long press)
 * and strokes drawn on it with the pen and the arrow are saved, and show on the page for the chat's other member;
 * the eraser erases the strokes it crosses, EraserAll all of them, for both members; the tools tray
 * comes back after each comment, and drawing goes on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageNotesTest {
    private static final int PEN = Color.rgb(229, 57, 53);
    private static final int ARROW = Color.rgb(30, 136, 229);

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void commentsAndStrokesOnAPageShowToTheOtherMember() throws Exception {
        String other = ChatTestUtil.signUp("Ben");
        ChatTestUtil.signUp("Ann");
        UserBinder chat = ChatTestUtil.createChat("Plans", other);
        FilesTestUtil.uploadFile(chat, "plan.pdf");
        PagerActivity viewer = FilesTestUtil.openFileFromChat(chat);
        PageViewFragment pages = (PageViewFragment) viewer.getSupportFragmentManager().getFragments().get(0);
        FilesTestUtil.layOutScreen(viewer);
        View page = ((PageFragment) pages.pagerAdapter.getPrimaryItem()).getPageView();

        // The page opens ready to annotate: a pen stroke, then the arrow picked and an arrow drawn.
        FilesTestUtil.findText(pages.actionPanel, "Pen").performClick();
        stroke(page, 60, 120, 300, 160);
        FilesTestUtil.findText(pages.actionPanel, "Arrow").performClick();
        stroke(page, 80, 300, 400, 320);

        // The comment button opens the comment input for the middle of the page; a long press places the next one.
        // After each the tools tray is back, and drawing goes on with the arrow.
        View commentButton = viewer.getWindow().getDecorView().findViewWithTag("comment");
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(commentButton);
        comment(viewer, "Check the totals");
        FilesTestUtil.shot(viewer, "page-notes-tray-1");
        assertTrue(FilesTestUtil.onScreen(pages.actionPanel, "Arrow"));
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(commentButton);
        longPress(page, 40, 420);
        comment(viewer, "Sign here");
        FilesTestUtil.shot(viewer, "page-notes-tray-2");
        assertTrue(FilesTestUtil.onScreen(pages.actionPanel, "Arrow"));
        stroke(page, 80, 620, 400, 640);
        assertEquals(3, elementsOf((BinderPage) pages.getCurrentPageItem()));
        Bitmap mine = FilesTestUtil.shot(viewer, "page-notes-mine");
        assertEquals(2, FilesTestUtil.commentsOf((BinderPage) pages.getCurrentPageItem()).size());
        assertShown(viewer.getWindow().getDecorView(), mine);

        // The other member opens the file: both comments and both strokes show on the page.
        ChatTestUtil.signIn(other);
        PagerActivity theirs = FilesTestUtil.openFileFromChat(chat);
        Bitmap seen = FilesTestUtil.shot(theirs, "page-notes-other");
        assertShown(theirs.getWindow().getDecorView(), seen);
    }

    @Test
    public void theEraserErasesTheStrokesItCrossesAndEraserAllTheRest() throws Exception {
        String other = ChatTestUtil.signUp("Cid");
        ChatTestUtil.signUp("Dot");
        UserBinder chat = ChatTestUtil.createChat("Drafts", other);
        FilesTestUtil.uploadFile(chat, "draft.pdf");
        PagerActivity viewer = FilesTestUtil.openFileFromChat(chat);
        PageViewFragment pages = (PageViewFragment) viewer.getSupportFragmentManager().getFragments().get(0);
        FilesTestUtil.layOutScreen(viewer);
        BinderPage binderPage = (BinderPage) pages.getCurrentPageItem();
        View page = ((PageFragment) pages.pagerAdapter.getPrimaryItem()).getPageView();

        // Three pen strokes, one under the other.
        FilesTestUtil.findText(pages.actionPanel, "Pen").performClick();
        for (int y : new int[]{120, 260, 400}) {
            stroke(page, 60, y, 300, y);
        }
        assertEquals(3, elementsOf(binderPage));
        int inked = count(FilesTestUtil.shot(viewer, "page-eraser-before"), PEN);

        // The eraser drawn across the first stroke, then across the second: each goes, the others stay.
        tapTool(pages, "Eraser");
        stroke(page, 150, 90, 150, 140);
        assertEquals(2, elementsOf(binderPage));
        int afterOne = count(FilesTestUtil.shot(viewer, "page-eraser-one"), PEN);
        assertTrue(afterOne > 0 && afterOne < inked);
        stroke(page, 200, 230, 200, 280);
        assertEquals(1, elementsOf(binderPage));
        int afterTwo = count(FilesTestUtil.shot(viewer, "page-eraser-two"), PEN);
        assertTrue(afterTwo > 0 && afterTwo < afterOne);

        // EraserAll: a tap on the page erases what is left; nothing is drawn with it.
        tapTool(pages, "EraserAll");
        stroke(page, 300, 500, 310, 510);
        assertEquals(0, elementsOf(binderPage));
        assertEquals(0, count(FilesTestUtil.shot(viewer, "page-eraser-all"), PEN));

        // The other member opens the file: no stroke is left on the page.
        ChatTestUtil.signIn(other);
        PagerActivity theirs = FilesTestUtil.openFileFromChat(chat);
        assertEquals(0, count(FilesTestUtil.shot(theirs, "page-eraser-other"), PEN));
    }

    /** The tools tray scrolled sideways to the tool, then the tool tapped. */
    private static void tapTool(PageViewFragment pages, String tool) {
        View button = FilesTestUtil.findText(pages.actionPanel, tool);
        button.requestRectangleOnScreen(new android.graphics.Rect(0, 0, button.getWidth(), button.getHeight()), true);
        ChatTestUtil.idle();
        assertTrue(tool, FilesTestUtil.onScreen(pages.actionPanel, tool));
        com.belrazo.binder.ui.flowlibrary.FlowJobs.tap(button);
        ChatTestUtil.idle();
    }

    /** How many annotations (elements) the server holds on the page, as the page service lists them. */
    private static int elementsOf(BinderPage page) {
        int[] n = {0};
        app.interactor.BinderPageServiceImpl service = new app.interactor.BinderPageServiceImpl();
        service.registerCallback(page, new app.interactor.BinderPageService.PageEventListener() {
            @Override
            public void onElementsCreated(java.util.List<app.model2.BinderElement> list) {
                n[0] += list.size();
            }
        });
        ChatTestUtil.idle();
        service.close();
        return n[0];
    }

    private static void assertShown(View screen, Bitmap shot) {
        assertTrue(FilesTestUtil.onScreen(screen, "Check the totals"));
        assertTrue(FilesTestUtil.onScreen(screen, "Sign here"));
        assertTrue("the pen stroke shows", count(shot, PEN) > 100);
        assertTrue("the arrow shows", count(shot, ARROW) > 100);
    }

    private static int count(Bitmap shot, int color) {
        int n = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                n += shot.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    /** A finger drawn on the screen across the page from (x1, y1) to (x2, y2) (page coordinates), through the viewer's pager. */
    private static void stroke(View page, float x1, float y1, float x2, float y2) {
        int[] at = new int[2];
        page.getLocationInWindow(at);
        View screen = page.getRootView();
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x1, at[1] + y1, 0));
        for (int i = 1; i <= 4; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    at[0] + x1 + (x2 - x1) * i / 5, at[1] + y1 + (y2 - y1) * i / 5 + 10, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x2, at[1] + y2, 0));
        ChatTestUtil.idle();
    }

    /** A finger held on the page at (x, y) until the long press, then lifted. */
    private static void longPress(View page, float x, float y) {
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        page.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ChatTestUtil.idle();
    }

    /** Types the comment into the page's comment input and sends it with the keyboard's send key. */
    private static void comment(PagerActivity viewer, String text) {
        EditText input = viewer.findViewById(R.id.content_comment_input);
        assertTrue("the comment input shows", input.isShown());
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        ChatTestUtil.idle();
    }
}
