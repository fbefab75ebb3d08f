package com.belrazo.mepsdk.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import app.actionitems.WebAppLink;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.R;
import app.workspace.PinManager;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.google.gson.Gson;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 14 job 4 (pin) and issue 4's toast job: a quick link held in a chat, opened in the app's browser,
 * pinned from its overflow menu; the result shows as a snackbar (ToastUtil.showSnackbar).
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLinkPinTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void pinQuickLinkShowsPinUpdated() throws Exception {
        String email = SignInSteps.account("Pin", "secret-1");
        Activity main = SignInSteps.signInToMainWindow(email, "secret-1");
        UserBinder chat = ChatTestUtil.createChat("Links");
        // a link as the server lists it: the link item in its chat
        WebAppLink link = new Gson().fromJson(
                "{\"identity\":\"normal\",\"name\":\"Help desk\",\"url\":\"http://127.0.0.1:1/help\",\"object_id\":\"link-1\"}",
                WebAppLink.class);
        link.setSourceId(chat.getBoardId());

        new QuickLinkClickHandler(main).onQuickLink(null, null, link, null);
        SignInSteps.idle();
        Intent next = SignInSteps.nextStarted();
        QuickLinkBrowser browser = Robolectric.buildActivity(QuickLinkBrowser.class, next).setup().get();
        SignInSteps.idle();

        Toolbar toolbar = browser.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.menu_more).getActionView().performClick();
        SignInSteps.idle();
        // the shown overflow menu (an androidx ListPopupWindow the activity holds)
        java.lang.reflect.Field popup = QuickLinkBrowser.class.getDeclaredField("actionMenu");
        popup.setAccessible(true);
        ListView menu = ((ListPopupWindow) popup.get(browser)).getListView();
        int pin = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItemId(i) == 1002) {
                pin = i;
            }
        }
        assertTrue("menu offers Pin", pin >= 0);
        menu.performItemClick(null, pin, 1002);
        SignInSteps.idle();

        List<String> shown = ChatTestUtil.texts(browser.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(browser.getString(R.string.pin_updated)));
        // the server now holds the pin in the link's chat
        List<?> pins = new PinManager(SdkClient.getInstance(), chat.getBoardId()).getItems();
        SignInSteps.idle(); // the server's answer fills the list
        assertEquals(1, pins.size());
    }
}
