/*
 * Gives an account quick links by writing a JSON list into its org_tags with an UPDATE_USER
 * request, then signs in anew and checks the dashboard's quick links card. The first test uses one
 * link and checks that tapping it starts QuickLinkBrowser. The second uses four and then five
 * links and checks that the card shows a "more" row whose tap lists every link. The session is
 * cleared before each test and again right after the tags are written, so each sign-in starts
 * signed out.
 */
package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import app.client.SdkClient;
import app.protocol.Request;
import app.res.ViewIds2;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.quicklink.QuickLinkBrowser;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The dashboard's quick links card lists the links the org gives the account; a tap opens one.
 * More than three links show three and a "more" row, which lists them all.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardQuickLinksTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void quickLinksCardListsTheOrgsLinks() throws Exception {
        String me = ChatsetTestUtil.signUp("Quinn", "Links");
        // the org's admin gives its members a quick link (the org's tags the account reads, set outside the app)
        String links = new JSONArray().put(new JSONObject().put("identity", "normal").put("name", "Help desk")
                .put("url", "http://127.0.0.1:1/help").put("display_options", 1)).toString();
        Request tags = new Request("UPDATE_USER");
        tags.setObjectId(SdkClient.getInstance().getUserObjectId());
        // org_tags is itself a JSON string whose two keys each hold the list as a string, so the
        // list is encoded twice. The same list fills both the client and the internal key.
        tags.addDataItem("org_tags", new JSONObject().put("Quick_Links_Client", links).put("Quick_Links_Internal", links).toString());
        // The callback is null, so the request's result is not awaited or checked here.
        SdkClient.getInstance().sendRequest(tags, null);
        SdkClient.getInstance().clearSession();

        MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HomeTestUtil.layOut(window);
        assertTrue("quick links card shown", window.findViewById(ViewIds2.quick_link_layout).isShown());
        // The link is looked up only inside the quick links card, so the same text elsewhere on
        // the dashboard cannot match.
        TextView link = ChatsetTestUtil.findText(window.findViewById(ViewIds2.quick_link_layout), "Help desk");
        assertNotNull("lists the link", link);

        HomeTestUtil.tapAround(link);
        Intent opened = SignInSteps.nextStarted();
        assertNotNull("the link opens", opened);
        assertEquals(QuickLinkBrowser.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void moreThanThreeLinksShowAMoreRowThatListsThemAll() throws Exception {
        // Four links leave one beyond the three the card shows, and five leave two, so both the
        // singular and the plural "more" text are covered.
        for (int count = 4; count <= 5; count++) {
            String me = ChatsetTestUtil.signUp("Quinn", "Links" + count);
            JSONArray list = new JSONArray();
            for (int i = 1; i <= count; i++) {
                list.put(new JSONObject().put("identity", "normal").put("name", "Desk " + i)
                        .put("url", "http://127.0.0.1:1/desk" + i).put("display_options", 1));
            }
            Request tags = new Request("UPDATE_USER");
            tags.setObjectId(SdkClient.getInstance().getUserObjectId());
            tags.addDataItem("org_tags", new JSONObject().put("Quick_Links_Client", list.toString())
                    .put("Quick_Links_Internal", list.toString()).toString());
            SdkClient.getInstance().sendRequest(tags, null);
            SdkClient.getInstance().clearSession();

            MainActivity window = SignInSteps.signInToMainWindow(me, "Secret123!");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The quantity and the argument are both count minus 3: 1 for four links and 2 for
            // five, the number of links the card leaves out.
            String more = window.getResources().getQuantityString(com.belrazo.mepwl.R.plurals.moreItems, count - 3, count - 3);
            // Desk 3 on screen shows that the card lists links up to the third.
            assertNotNull("three links", HomeTestUtil.onScreen(window, "Desk 3"));
            TextView moreRow = HomeTestUtil.onScreen(window, more);
            assertNotNull("the more row", moreRow);
            SignInSteps.screenshot(window, "i69_quick_links_" + count);
            HomeTestUtil.tapAround(moreRow);
            MXStackActivity all = ChatsetTestUtil.start(MXStackActivity.class, SignInSteps.nextStarted());
            SignInSteps.screenshot(all, "i69_quick_links_all_" + count);
            // The full list must show all count links, including the ones the card left out.
            for (int i = 1; i <= count; i++) {
                assertNotNull("lists Desk " + i, HomeTestUtil.onScreen(all, "Desk " + i));
            }
        }
    }
}
