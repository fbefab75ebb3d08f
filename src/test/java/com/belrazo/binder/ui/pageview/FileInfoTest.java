/*
 * Uploads a PDF, opens it in the page viewer and taps the toolbar's title, found by its content
 * description. The started intent must name the file info fragment for the stack activity, and
 * that activity, built from the intent, must show the uploaded file's name. The session is cleared
 * before the test so it starts signed out.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import file.browser.FileInfoFragment;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A file's info, from the page viewer's title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class FileInfoTest {
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void theViewersTitleOpensTheFilesInfo() throws Exception {
        ChatTestUtil.signUp("Ina");
        UserBinder chat = ChatTestUtil.createChat("Info chat");
        FilesTestUtil.uploadFile(chat, "budget.pdf");
        PagerActivity viewer = FilesTestUtil.openFileFromChat(chat);

        // The viewer's title (the toolbar's view described "title") is tapped.
        ArrayList<View> titles = new ArrayList<>();
        viewer.getWindow().getDecorView().findViewsWithText(titles, "title", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Exactly one match is required so the tap cannot land on some other view whose
        // description also holds "title".
        assertEquals(1, titles.size());
        assertTrue(titles.get(0).isShown());
        titles.get(0).performClick();
        ChatTestUtil.idle();

        Intent next = ChatTestUtil.nextStarted();
        assertEquals(FileInfoFragment.class.getName(), next.getStringExtra(MXStackActivity.EXTRA_FRAGMENT_CLASS));
        // Robolectric only records the started intent; building the activity from it here is what
        // brings up the info screen.
        MXStackActivity info = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        ChatTestUtil.idle();
        assertEquals("budget.pdf", ((TextView) info.findViewById(ViewIds2.nameText)).getText().toString());
    }
}
