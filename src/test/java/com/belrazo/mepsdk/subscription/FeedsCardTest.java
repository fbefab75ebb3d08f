package com.belrazo.mepsdk.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import android.os.Looper;
import app.client.SdkClient;
import app.protocol.Request;
import app.res.R;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import java.time.Duration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Issue 30 item 9: the dashboard's feeds card, on a phone's screen, shows the posts of a channel the user follows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedsCardTest {
    @Rule
    public final SignedOut signedOut = new SignedOut();
    private Request caps;

    @After
    public void subscriptionsOff() {
        if (caps != null) {
            SdkClient.getInstance().sendRequest(caps, null);
        }
    }

    /** The dashboard's list of posts, swiped sideways by a screen's width. */
    static void swipe(Activity window) {
        RecyclerView posts = (RecyclerView) ((ViewGroup) window.findViewById(R.id.your_feed_layout)).getChildAt(2);
        posts.scrollBy(posts.getWidth(), 0);
        SignInSteps.idle();
    }

    @Test
    public void feedsCardShowsTheChannelsPosts() throws Exception {
        String admin = ChatsetTestUtil.signUp("Ada", "Admin");
        String me = ChatsetTestUtil.signUp("Fola", "Follower");
        // the org's admin (outside the app): channel subscription on, a channel with two posts of general cards
        ChatsetTestUtil.signIn(admin);
        caps = ChannelSteps.subscriptionsOn();
        String channel = ChatsetTestUtil.createGroupChat("News").getBoardId();
        ChannelSteps.post(channel, "general", ChannelSteps.cards("Spring sale"));
        ChannelSteps.post(channel, "general", ChannelSteps.cards("New branch", "Hours", "Parking", "Team"));
        // the user follows the channel
        ChatsetTestUtil.signIn(me);
        ChannelSteps.follow(channel);
        SdkClient.getInstance().clearSession();

        Activity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SignInSteps.screenshot(window, "feeds_card");
        assertNotNull(HomeTestUtil.onScreen(window, window.getString(R.string.home_feeds_title)));
        HomeTestUtil.tapOnScreen(window, "New branch");
        Intent details = SignInSteps.nextStarted();
        assertEquals(GeneralFeedDetailActivity.class.getName(), details.getComponent().getClassName());

        // four posts show, then a card for all of them
        for (int i = 0; i < 4; i++) {
            swipe(window);
        }
        SignInSteps.screenshot(window, "feeds_card_end");
        HomeTestUtil.tapOnScreen(window, window.getString(R.string.see_all));
        Intent all = SignInSteps.nextStarted();
        assertEquals(SubscriptionsActivity.class.getName(), all.getComponent().getClassName());
    }

    @Test
    public void aGeneralCardWithoutItemsLeavesTheOtherPostsShown() throws Exception {
        String admin = ChatsetTestUtil.signUp("Ada", "Admin");
        String me = ChatsetTestUtil.signUp("Fola", "Follower");
        // the admin's channel: a general card post with no items (no data), then one with a card
        ChatsetTestUtil.signIn(admin);
        caps = ChannelSteps.subscriptionsOn();
        String channel = ChatsetTestUtil.createGroupChat("News").getBoardId();
        Request empty = new Request("CREATE_COMMENT");
        empty.setObjectId(channel);
        empty.addDataItem("rich_text", "{\"card\":{\"type\":\"general\"}}");
        SdkClient.getInstance().sendRequest(empty, null);
        ChannelSteps.post(channel, "general", ChannelSteps.cards("Open day"));
        ChatsetTestUtil.signIn(me);
        ChannelSteps.follow(channel);
        SdkClient.getInstance().clearSession();

        Activity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SignInSteps.screenshot(window, "feeds_card_empty_post");
        assertNotNull(HomeTestUtil.onScreen(window, "Open day"));
    }
}
