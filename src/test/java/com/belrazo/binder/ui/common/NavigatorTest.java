/*
 * Checks that Navigator.navigateToFragmentFullscreen starts MXStackActivity and that the fragment
 * class it was given ends up on screen. The test reads the started intent and checks its target.
 * It builds the stack activity from that same intent, then looks up the fragment in the container
 * and checks that its view is shown.
 */
package com.belrazo.binder.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import app.client.SdkClient;
import app.res.R;
import app.invalidlink.InvalidLinkFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A fragment named in an intent shows: Navigator opens it full screen in MXStackActivity, which shows its page. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
    @Test
    public void fullscreenFragmentShowsInStackActivity() {
        // The session is cleared so the navigation runs without a signed-in user.
        SdkClient.getInstance().clearSession();
        // A plain Activity is enough as the caller that Navigator starts from.
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();

        Navigator.navigateToFragmentFullscreen(current, InvalidLinkFragment.class, null);
        // Robolectric records the started intent instead of launching it, so the test must build
        // the target activity itself.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MXStackActivity.class.getName(), next.getComponent().getClassName());
        MXStackActivity stack = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        // Idling the main looper lets pending fragment work finish before the container is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = stack.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof InvalidLinkFragment);
        assertNotNull(shown.getView());
        // isShown requires the fragment's view and all its parents to be visible, not just the
        // view to exist.
        assertTrue(shown.getView().isShown());
    }
}
