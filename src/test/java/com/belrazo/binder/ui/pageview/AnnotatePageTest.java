package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import annotation.tools.AnnotationToolsFragment;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.page.PageFragment;
import drawing.DrawTool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Annotate a page with the tools, and pick which tools the tray keeps (AnnotationToolsFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AnnotatePageTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void forgetTools() {
        RuntimeEnvironment.getApplication().getSharedPreferences("annotation_tools", 0).edit().clear().commit();
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void aPictureIsAnnotatedWithTheToolPickedAndTheToolsKept() throws Exception {
        ChatTestUtil.signUp("Ann");
        UserBinder chat = ChatTestUtil.createChat("Sketch chat");
        FilesTestUtil.uploadPicture(chat, "sketch.png");
        PagerActivity viewer = FilesTestUtil.openFileFromChat(chat);
        PageViewFragment pages = (PageViewFragment) viewer.getSupportFragmentManager().getFragments().get(0);

        // A picture opens ready to annotate: the tools tray shows; the arrow is picked.
        View arrow = FilesTestUtil.findText(pages.actionPanel, "Arrow");
        assertTrue(arrow.isShown());
        arrow.performClick();
        ChatTestUtil.idle();
        PageFragment page = (PageFragment) pages.pagerAdapter.getPrimaryItem();
        assertEquals(DrawTool.Arrow, page.getDrawTool());
        assertTrue(page.isDrawingEnabled());

        // The tray's "tools" button opens the tools list; the arrow is switched off and the list saved.
        toggleTool(pages, DrawTool.Arrow);

        // Back in the viewer the tray no longer offers the arrow; the pen is still there.
        assertFalse(FilesTestUtil.hasText(pages.actionPanel, "Arrow"));
        assertTrue(FilesTestUtil.hasText(pages.actionPanel, "Pen"));
    }

    @Test
    public void toolsSwitchedOffStayOffInTheNextViewerAndCanBeSwitchedOnAgain() throws Exception {
        ChatTestUtil.signUp("Tom");
        UserBinder chat = ChatTestUtil.createChat("Tools chat");
        FilesTestUtil.uploadPicture(chat, "tools.png");
        PagerActivity first = FilesTestUtil.openFileFromChat(chat);
        assertTrue(toggleTool((PageViewFragment) first.getSupportFragmentManager().getFragments().get(0), DrawTool.Arrow));

        // The file opened again: its tray keeps the saved choice.
        PagerActivity again = FilesTestUtil.openFileFromChat(chat);
        PageViewFragment pages = (PageViewFragment) again.getSupportFragmentManager().getFragments().get(0);
        assertFalse(FilesTestUtil.hasText(pages.actionPanel, "Arrow"));
        assertTrue(FilesTestUtil.hasText(pages.actionPanel, "Pen"));

        // The tools list still offers the arrow, switched off; switched on and saved, the tray has it again.
        assertTrue("the arrow is listed", toggleTool(pages, DrawTool.Arrow));
        assertTrue(FilesTestUtil.hasText(pages.actionPanel, "Arrow"));
    }

    /** From the tray's "tools" button: opens the tools list, taps the tool's row and saves; false if no row shows it. */
    private static boolean toggleTool(PageViewFragment pages, DrawTool tool) {
        FilesTestUtil.findText(pages.actionPanel, "tools").performClick();
        ChatTestUtil.idle();
        Intent next = ChatTestUtil.nextStarted();
        assertEquals(AnnotationToolsFragment.class.getName(), next.getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        ActivityController<MXStackActivity> tools = Robolectric.buildActivity(MXStackActivity.class, next).setup();
        ChatTestUtil.idle();
        Fragment list = tools.get().getSupportFragmentManager().getFragments().get(0);
        ListView listView = list.getView().findViewById(android.R.id.list);
        boolean listed = false;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (listView.getAdapter().getItemId(i) == tool.ordinal()) {
                listView.performItemClick(null, i, listView.getAdapter().getItemId(i));
                listed = true;
            }
        }
        tools.get().findViewById(ViewIds2.saveButton).performClick();
        ChatTestUtil.idle();
        return listed;
    }
}
