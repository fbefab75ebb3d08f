package com.belrazo.mepsdk.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.protocol.Request;
import app.res.R;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatFilesTest;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.binder.ui.webclip.ClipSelectionView;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.share.SelectChatActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import java.time.Duration;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Import a file: an org's quick link, opened from the dashboard on a
 * phone's screen, clips its page into the chat the user picks, twice; the chat then shows both clips, and its files tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickLinkClipTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    /**
     * The page gets the frame the screen's layout gives it, as on a device: Robolectric's WebView keeps no frame
     * from layout() (its stand-in provider drops setFrame).
     */
    private static void layOutPage(Activity browser) {
        View page = browser.findViewById(R.id.web_view);
        View frame = (View) page.getParent();
        page.setLeft(0);
        page.setTop(0);
        page.setRight(frame.getWidth());
        page.setBottom(frame.getHeight());
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Clip, drag out an area of the page, Clip page, pick the chat in the chat picker: the clip uploads into it. */
    private static void clipInto(QuickLinkBrowser browser, UserBinder chat, String shot) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // an earlier clip's "Clip uploaded" has gone
        shadowOf(browser).clickMenuItem(R.id.menu_clip);
        SignInSteps.idle();
        ViewGroup clips = browser.findViewById(R.id.clip_container);
        View area = clips.getChildAt(clips.getChildCount() - 1);
        assertTrue(area instanceof ClipSelectionView);
        touch(area, MotionEvent.ACTION_DOWN, 20, 20);
        touch(area, MotionEvent.ACTION_MOVE, 300, 400);
        touch(area, MotionEvent.ACTION_UP, 300, 400);
        SignInSteps.idle();
        View actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        SignInSteps.screenshot(browser, "clip_area");
        assertNotNull(ChatsetTestUtil.findText(actions, browser.getString(R.string.quick_link_clip_area)));
        HomeTestUtil.tapAround(ChatsetTestUtil.findText(actions, browser.getString(R.string.quick_link_clip_page)));

        Intent pick = shadowOf(browser).getNextStartedActivityForResult().intent;
        SelectChatActivity picker = Robolectric.buildActivity(SelectChatActivity.class, pick).setup().visible().get();
        SignInSteps.idle();
        SignInSteps.screenshot(picker, "clip_pick_chat");
        ListView list = picker.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof UserBinder && chat.getBoardId().equals(((UserBinder) item).getBoardId())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(picker).clickMenuItem(R.id.menuDone);
        SignInSteps.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        String uploaded = browser.getString(R.string.clip_uploaded);
        for (int i = 0; i < 2400 && HomeTestUtil.onScreen(browser, uploaded) == null; i++) {
            Thread.sleep(50);
            SignInSteps.idle();
        }
        assertNotNull(HomeTestUtil.onScreen(browser, uploaded));
        SignInSteps.screenshot(browser, shot);
    }

    @Test
    public void clipsOfThePageLandInThePickedChat() throws Exception {
        String me = ChatsetTestUtil.signUp("Clio", "Clipper");
        UserBinder chat = ChatsetTestUtil.createGroupChat("Clips");
        ChatsetTestUtil.createGroupChat("Other");
        // the org gives its members the quick link (the account's org tags, set outside the app)
        String links = new JSONArray().put(new JSONObject().put("identity", "normal").put("name", "Help desk")
                .put("url", "http://help.example.com/desk").put("display_options", 1)).toString();
        Request tags = new Request("UPDATE_USER");
        tags.setObjectId(SdkClient.getInstance().getUserObjectId());
        tags.addDataItem("org_tags", new JSONObject().put("Quick_Links_Client", links).put("Quick_Links_Internal", links).toString());
        SdkClient.getInstance().sendRequest(tags, null);
        SdkClient.getInstance().clearSession();
        Activity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        QuickLinkBrowser browser = QuickLinkPinTest.open(window, "Help desk");
        layOutPage(browser);

        clipInto(browser, chat, "clip_uploaded");
        clipInto(browser, chat, "clip_uploaded_again");

        // Each clip is named (by its file, as a server names an upload that has none), so the chat
        // shows both as file messages and its files tab lists both
        List<String> names = FilesTestUtil.fileNames(chat);
        assertEquals(2, names.size());
        SdkClient.getInstance().clearSession();
        Activity screen = ChatFilesTest.openFromChats(me, "Clips");
        FilesTestUtil.shotOfLatest(screen, "clip_in_chat");
        assertEquals(2, ChatFilesTest.shownFileMessages(screen.findViewById(ViewIds2.chat_list)));
        ChatFilesTest.filesTab(screen);
        FilesTestUtil.shot(screen, "clip_in_files_tab");
        for (String name : names) {
            assertFalse("named", name.isEmpty());
            assertTrue(name, ChatFilesTest.shown(screen.getWindow().getDecorView(), name));
        }
    }
}
