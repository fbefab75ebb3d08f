package com.belrazo.mepsdk.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import app.actionitems.WebAppLink;
import app.interactor.AttachmentManagerImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.Document2;
import app.model2.UserBinder;
import app.res.R;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.webclip.ClipSelectionView;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 14 job 4 (import a file): a chat's quick link, opened in the app's browser, clips its page into that chat. */
@RunWith(RobolectricTestRunner.class)
public class QuickLinkClipTest {

    @Rule
    public final SignedOut signedOut = new SignedOut();

    /**
     * Lays the page out at a phone's size. Robolectric's WebView keeps no frame from layout() (its
     * stand-in provider drops setFrame), so its edges are set as the layout pass would set them.
     */
    private static void layOutPage(Activity browser) {
        View page = browser.findViewById(R.id.web_view);
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1080, 1500);
        page.setLeft(0);
        page.setTop(0);
        page.setRight(1080);
        page.setBottom(1500);
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void clipOfThePageLandsInTheChat() throws Exception {
        String email = SignInSteps.account("Clip", "secret-1");
        SignInSteps.signInToMainWindow(email, "secret-1");
        UserBinder chat = ChatTestUtil.createChat("Clips");
        WebAppLink link = new Gson().fromJson(
                "{\"identity\":\"normal\",\"name\":\"Help desk\",\"url\":\"http://127.0.0.1:1/help\"}", WebAppLink.class);
        // as the chat's own quick links open it (MepClientInternal.onQuickLinkClicked): with the chat's id
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new QuickLinkClickHandler(caller).onQuickLink(chat.getBoardId(), null, link, null);
        SignInSteps.idle();
        QuickLinkBrowser browser = Robolectric.buildActivity(QuickLinkBrowser.class, SignInSteps.nextStarted()).setup().visible().get();
        SignInSteps.idle();
        ChatTestUtil.layout(browser);
        layOutPage(browser);

        // the clip button, then drag out an area of the page and take the whole page
        browser.onOptionsItemSelected(((androidx.appcompat.widget.Toolbar) browser.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_clip));
        SignInSteps.idle();
        ViewGroup clips = browser.findViewById(R.id.clip_container);
        View area = clips.getChildAt(clips.getChildCount() - 1);
        assertTrue(area instanceof ClipSelectionView);
        touch(area, MotionEvent.ACTION_DOWN, 20, 20);
        touch(area, MotionEvent.ACTION_MOVE, 200, 200);
        touch(area, MotionEvent.ACTION_UP, 200, 200);
        SignInSteps.idle();
        PopupWindow actions = org.robolectric.Shadows.shadowOf(browser.getApplication()).getLatestPopupWindow();
        assertNotNull("the clip actions show", actions);
        layOutPage(browser);
        actions.getContentView().findViewById(R.id.btn_snap_page).performClick();

        List<String> shown = null;
        for (int i = 0; i < 100; i++) {
            SignInSteps.idle();
            shown = ChatTestUtil.texts(browser.getWindow().getDecorView());
            if (shown.contains(browser.getString(R.string.clip_uploaded))) {
                break;
            }
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(shown), shown.contains(browser.getString(R.string.clip_uploaded)));
        // the chat now holds the clip: its files (the chat's Files tab) list the page's image
        AttachmentManagerImpl files = new AttachmentManagerImpl();
        files.registerListeners(new Board(chat.getBoardId()), null, null);
        List<Document2> listed = new ArrayList<>();
        files.listFiles(null, new ResultCallback<List<Document2>>() {
            @Override
            public void onCompleted(List<Document2> result) {
                listed.addAll(result);
            }
        });
        SignInSteps.idle();
        assertEquals(1, listed.size());
        assertEquals(1, listed.get(0).getPages().size());
    }
}
