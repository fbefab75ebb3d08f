/*
 * Robolectric test of the subscriptions screen reached from the dashboard's feeds card. The admin
 * turns channel subscription on, makes two channels and posts five general cards in each. A
 * follower follows both, then signs in from a cleared session. Four sideways swipes bring the
 * feeds card's "see all" into view, and tapping it starts the screen checked here: its title, the
 * first tab of its feeds fragment, and one card from each channel with its description below its
 * title. The @After method sends caps to clear the org's caps.
 */
package com.belrazo.mepsdk.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.client.SdkClient;
import app.protocol.Request;
import app.res.R;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * See all on the dashboard's feeds card opens the subscriptions screen, on a
 * phone's screen, on the posts of the channels the user follows, each row its title over its description.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionsActivityTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();
    /**
     * Set by ChannelSteps.subscriptionsOn, already refilled with empty group_caps. It stays null
     * if the test fails before that call.
     */
    private Request caps;

    @After
    public void subscriptionsOff() {
        // Nothing to undo when the test failed before turning subscriptions on.
        if (caps != null) {
            SdkClient.getInstance().sendRequest(caps, null);
        }
    }

    @Test
    public void seeAllShowsTheFollowedChannelsPosts() throws Exception {
        String admin = ChatsetTestUtil.signUp("Ada", "Admin");
        String me = ChatsetTestUtil.signUp("Sue", "Subscriber");
        // the org's admin (outside the app): channel subscription on, two channels with a post of five cards each
        ChatsetTestUtil.signIn(admin);
        // Must run while signed in as the admin, since orgCaps reads the org by the signed-in
        // account.
        caps = ChannelSteps.subscriptionsOn();
        String news = ChatsetTestUtil.createGroupChat("News").getBoardId();
        String offers = ChatsetTestUtil.createGroupChat("Offers").getBoardId();
        // Five cards per post, so the dashboard list runs past four cards and needs the swipes
        // before "see all" shows.
        ChannelSteps.post(news, "general", ChannelSteps.cards("Spring sale", "Summer sale", "Autumn sale", "Winter sale", "Gift cards"));
        ChannelSteps.post(offers, "general", ChannelSteps.cards("Free parking", "Late hours", "Pet days", "Kids club", "Loyalty"));
        ChatsetTestUtil.signIn(me);
        ChannelSteps.follow(news);
        ChannelSteps.follow(offers);
        // The follower signs in again through the UI below, starting from a cleared session.
        SdkClient.getInstance().clearSession();

        Activity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        // Advances the main looper 2 s so the dashboard's delayed loading of feeds runs before
        // swiping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // four cards show, then a card for all of them
        for (int i = 0; i < 4; i++) {
            // Each swipe scrolls the posts list by its own width.
            FeedsCardTest.swipe(window);
        }
        HomeTestUtil.tapOnScreen(window, window.getString(R.string.see_all));
        SubscriptionsActivity screen = ChatsetTestUtil.start(SubscriptionsActivity.class, SignInSteps.nextStarted());
        SignInSteps.screenshot(screen, "subscriptions");

        assertEquals(screen.getString(R.string.subscriptionsTitle), String.valueOf(screen.getTitle()));
        Fragment feeds = screen.getSupportFragmentManager().findFragmentById(R.id.general_feeds_fragment);
        // The screen's R.id.general_feeds_fragment slot must hold a GeneralFeedsFragment, whose
        // view holds the tabs.
        assertTrue(feeds instanceof GeneralFeedsFragment);
        TabLayout tabs = feeds.requireView().findViewById(R.id.tabLayout);
        assertEquals(screen.getString(R.string.allTab), String.valueOf(tabs.getTabAt(0).getText()));
        // One card from each channel, so the screen is shown to hold posts of both followed
        // channels.
        for (String post : new String[]{"Spring sale", "Free parking"}) {
            TextView title = HomeTestUtil.onScreen(screen, post);
            assertNotNull(post, title);
            TextView description = HomeTestUtil.onScreen(screen, post + " details");
            assertNotNull(post + " details", description);
            // Below means starting at or after the title's bottom: a title at top 100 and height
            // 40 needs the description's top to be 140 or more.
            assertTrue("under its title", HomeTestUtil.top(description) >= HomeTestUtil.top(title) + title.getHeight());
        }
    }
}
