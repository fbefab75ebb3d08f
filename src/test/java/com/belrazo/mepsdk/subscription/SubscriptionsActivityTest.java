package com.belrazo.mepsdk.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.res.R;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.tabs.TabLayout;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 80 (first step): signed in, the subscriptions screen opens on the feeds of the subscribed channels. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsActivityTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void subscriptionsScreenShowsFeeds() {
        String email = SignInSteps.account("Sub", "secret-1");
        Activity main = SignInSteps.signInToMainWindow(email, "secret-1");

        SubscriptionsActivity screen = Robolectric.buildActivity(SubscriptionsActivity.class,
                SubscriptionsActivity.createIntent(main)).setup().get();
        SignInSteps.idle();

        assertEquals(screen.getString(R.string.subscriptionsTitle), String.valueOf(screen.getTitle()));
        Fragment feeds = screen.getSupportFragmentManager().findFragmentById(R.id.general_feeds_fragment);
        assertTrue(feeds instanceof GeneralFeedsFragment);
        TabLayout tabs = feeds.requireView().findViewById(R.id.tabLayout);
        assertEquals(screen.getString(R.string.allTab), String.valueOf(tabs.getTabAt(0).getText()));
        RecyclerView list = feeds.requireView().findViewById(R.id.recyclerView);
        assertTrue(list.isShown());
    }
}
