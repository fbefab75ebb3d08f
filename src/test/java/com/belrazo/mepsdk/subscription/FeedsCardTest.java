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
import app.interactor.ResultCallback;
import app.model2.Feed;
import app.protocol.Request;
import app.res.R;
import app.workspace.GeneralSubscriptionManager;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The dashboard's feeds card, on a phone's screen, shows the posts of a channel the user follows. */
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

    /** The org's admin (outside the app) signs in, turns channel subscription on and makes a channel "News"; returns its id. */
    private String newsChannel(String admin) {
        ChatsetTestUtil.signIn(admin);
        caps = ChannelSteps.subscriptionsOn();
        return ChatsetTestUtil.createGroupChat("News").getBoardId();
    }

    /** The user follows the channel and signs in to the main window. */
    private static Activity followerDashboard(String me, String channel) {
        ChatsetTestUtil.signIn(me);
        ChannelSteps.follow(channel);
        SdkClient.getInstance().clearSession();
        Activity window = SignInSteps.signInToMainWindow(me, "Secret123!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return window;
    }

    @Test
    public void feedsCardShowsTheChannelsPosts() throws Exception {
        String admin = ChatsetTestUtil.signUp("Ada", "Admin");
        String me = ChatsetTestUtil.signUp("Fola", "Follower");
        // the org's admin (outside the app): a channel with two posts of general cards
        String channel = newsChannel(admin);
        ChannelSteps.post(channel, "general", ChannelSteps.cards("Spring sale"));
        ChannelSteps.post(channel, "general", ChannelSteps.cards("New branch", "Hours", "Parking", "Team"));
        Activity window = followerDashboard(me, channel);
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

        // asked twice in a row, before the channel has loaded (a quick repeated refresh): each ask gets its two posts once
        GeneralSubscriptionManager feeds = new GeneralSubscriptionManager(SdkClient.getInstance());
        List<Integer> answers = new ArrayList<>();
        ResultCallback<List<Feed>> answer = new ResultCallback<List<Feed>>() {
            @Override
            public void onResult(List<Feed> posts) {
                answers.add(posts.size());
            }
        };
        feeds.fetchAllFeeds(answer);
        feeds.fetchAllFeeds(answer);
        SignInSteps.idle();
        assertEquals(Arrays.asList(2, 2), answers);
    }

    @Test
    public void aGeneralCardWithoutItemsLeavesTheOtherPostsShown() throws Exception {
        String admin = ChatsetTestUtil.signUp("Ada", "Admin");
        String me = ChatsetTestUtil.signUp("Fola", "Follower");
        // the admin's channel: a general card post with no items (no data), then one with a card
        String channel = newsChannel(admin);
        ChannelSteps.post(channel, "general", null);
        ChannelSteps.post(channel, "general", ChannelSteps.cards("Open day"));
        Activity window = followerDashboard(me, channel);
        SignInSteps.screenshot(window, "feeds_card_empty_post");
        assertNotNull(HomeTestUtil.onScreen(window, "Open day"));
    }
}
