/*
 * Robolectric tests of the quick link browser's More menu on a 360x640dp xhdpi screen. follower()
 * prepares the server side first: an admin channel with a quick link tied to an earlier post, a
 * follower of that channel, and an org-tag link with no post. Each test then signs the follower
 * into the main window, taps a link on the dashboard and builds the browser from the intent that
 * tap started. menu() opens the popup and reads its rows, and choose() clicks one row of the popup
 * shown last, so it must follow a menu() call. follower() stores caps, which the @After method
 * sends to clear the org's caps again.
 */
package com.belrazo.mepsdk.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import app.client.SdkClient;
import app.protocol.Request;
import app.res.R;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.subscription.ChannelSteps;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Pin, and its toast: a quick link a followed channel posts, opened from the
 * dashboard's quick links card on a phone's screen, is pinned from the browser's menu (a snackbar says so), then shows
 * pinned and unpins; an org's own quick link (of no post) offers no pin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickLinkPinTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();
    /**
     * The UPDATE_GROUP request from ChannelSteps.subscriptionsOn: already sent with channel
     * subscription on, then refilled with empty group_caps. It stays null until follower() reaches
     * that call.
     */
    private Request caps;

    @After
    public void subscriptionsOff() {
        // A test that fails before follower() sets caps leaves nothing to undo, so nothing is
        // sent.
        if (caps != null) {
            SdkClient.getInstance().sendRequest(caps, null);
        }
    }

    /** A follower of a channel whose admin posted the quick link "Help desk" (for its earlier post); the org gives the follower "Docs". */
    private String follower() throws Exception {
        String admin = ChatsetTestUtil.signUp("Ada", "Admin");
        String me = ChatsetTestUtil.signUp("Quinn", "Links");
        // The admin's session is the one whose org orgCaps reads by account and updates, and the
        // channel is created and posted to under it.
        ChatsetTestUtil.signIn(admin);
        caps = ChannelSteps.subscriptionsOn();
        String channel = ChatsetTestUtil.createGroupChat("Links").getBoardId();
        // The comment id this post gets becomes the quick link's object_id below, so "Help desk"
        // is a link of a post. "Docs" has no object_id.
        String page = ChannelSteps.post(channel, "general", new JSONArray().put(new JSONObject().put("id", "help").put("name", "Help desk page")));
        ChannelSteps.post(channel, "quicklink", new JSONArray().put(new JSONObject().put("identity", "normal")
                .put("name", "Help desk").put("url", "http://127.0.0.1:1/help").put("object_id", page)));
        // Following has to be done as the follower, so the session switches before
        // ChannelSteps.follow.
        ChatsetTestUtil.signIn(me);
        ChannelSteps.follow(channel);
        // A single array with one "Docs" link goes into both org tags below.
        String links = new JSONArray().put(new JSONObject().put("identity", "normal").put("name", "Docs")
                .put("url", "http://127.0.0.1:1/docs").put("display_options", 1)).toString();
        // UPDATE_USER on the follower's own object id, sent while still signed in as the follower.
        Request tags = new Request("UPDATE_USER");
        tags.setObjectId(SdkClient.getInstance().getUserObjectId());
        tags.addDataItem("org_tags", new JSONObject().put("Quick_Links_Client", links).put("Quick_Links_Internal", links).toString());
        SdkClient.getInstance().sendRequest(tags, null);
        // The caller signs in again through the UI, starting from a cleared session.
        SdkClient.getInstance().clearSession();
        return me;
    }

    /** Dashboard > quick links card > the link: the browser it opens. */
    static QuickLinkBrowser open(Activity window, String link) {
        HomeTestUtil.tapOnScreen(window, link);
        // The tap only records an intent, so the browser is built from SignInSteps.nextStarted().
        // setup().visible() attaches and lays out its views so the menu button can be found and
        // tapped.
        QuickLinkBrowser browser = Robolectric.buildActivity(QuickLinkBrowser.class, SignInSteps.nextStarted()).setup().visible().get();
        SignInSteps.idle();
        return browser;
    }

    /** The browser's More menu: its entries' words. */
    private static List<String> menu(QuickLinkBrowser browser) {
        // tapAround climbs to the nearest ancestor with a click listener. The menu appears as the
        // application's latest popup window.
        HomeTestUtil.tapAround(browser.findViewById(R.id.menu_more_button));
        return ChatTestUtil.texts(popupList());
    }

    private static ListView popupList() {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Robolectric does not lay out the popup here, so it is measured by hand: 720x1280 px at
        // most, which is the 360x640dp screen times 2 for xhdpi.
        content.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        return HomeTestUtil.listIn(content);
    }

    /**
     * Only rows bound by that layout are searched, and a row matches when any of its texts equals
     * word. A missing entry fails the test with an AssertionError.
     */
    private static void choose(String word) {
        ListView list = popupList();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ChatTestUtil.texts(list.getChildAt(i)).contains(word)) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                SignInSteps.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + word);
    }

    @Test
    public void pinnedLinkShowsPinnedAndUnpins() throws Exception {
        Activity window = SignInSteps.signInToMainWindow(follower(), "Secret123!");
        // Advances the main looper's clock by 2 s so delayed dashboard work, such as loading the
        // quick links card, runs before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SignInSteps.screenshot(window, "quick_links_card");
        QuickLinkBrowser browser = open(window, "Help desk");

        String pin = browser.getString(R.string.pin);
        String unpin = browser.getString(R.string.unpin);
        // Each menu() call reopens the popup, so the following choose() acts on the fresh one.
        assertTrue(menu(browser).contains(pin));
        choose(pin);
        assertNotNull("the snackbar says so", HomeTestUtil.onScreen(browser, browser.getString(R.string.pin_updated)));
        SignInSteps.screenshot(browser, "quick_link_pinned");
        assertTrue("shows pinned", menu(browser).contains(unpin));
        choose(unpin);
        assertTrue("unpinned", menu(browser).contains(pin));
    }

    @Test
    public void anOrgsOwnLinkOffersNoPin() throws Exception {
        Activity window = SignInSteps.signInToMainWindow(follower(), "Secret123!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        QuickLinkBrowser browser = open(window, "Docs");
        List<String> entries = menu(browser);
        // The reload entry shows that the menu did open, so pin's absence is not just an empty
        // menu.
        assertTrue(entries.contains(browser.getString(R.string.reload)));
        assertFalse(entries.contains(browser.getString(R.string.pin)));
    }
}
