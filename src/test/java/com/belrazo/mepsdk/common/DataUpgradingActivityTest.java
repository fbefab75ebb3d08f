/*
 * Signs in while the local client reports the account's data as upgrading, checks that the upgrade
 * screen opens and holds, then clears the flag and checks that the main window follows. The
 * account is kept in a field so that teardown can clear the flag and the session even when an
 * assertion fails.
 */
package com.belrazo.mepsdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import app.client.LocalSdkClient;
import app.client.SdkClient;
import app.res.R;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.SignInSteps;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Signing in while the server upgrades the account's data shows the upgrade screen, then the main window. */
@RunWith(RobolectricTestRunner.class)
public class DataUpgradingActivityTest {
    /**
     * Null until the test flags an account. Teardown resets only when it is set.
     */
    private String account;

    /**
     * The cast needs SdkClient's instance to be a LocalSdkClient, or it throws ClassCastException.
     */
    private static LocalSdkClient server() {
        return (LocalSdkClient) SdkClient.getInstance();
    }

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void finishUpgrade() {
        if (account != null) {
            // Turns the upgrade off so a later sign-in to this account is not sent to the upgrade
            // screen.
            server().upgradeAccountData(account, false);
        }
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void upgradeScreenThenMainWindow() throws InterruptedException {
        account = SignInSteps.account("Upgrade", "secret12");
        // Set before signing in, so the sign-in already sees the upgrade.
        server().upgradeAccountData(account, true);

        SignInSteps.signInToMainWindow(account, "secret12");
        Intent next = SignInSteps.nextStarted();
        assertEquals(DataUpgradingActivity.class.getName(), next.getComponent().getClassName());
        DataUpgradingActivity screen = Robolectric.buildActivity(DataUpgradingActivity.class, next).setup().get();
        assertTrue(ChatTestUtil.texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.signin_data_upgrading)));

        // still upgrading: the screen stays, back does not leave it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Back while upgrading must neither start another screen nor finish this one.
        screen.onBackPressed();
        assertNull(SignInSteps.nextStarted());
        assertFalse(screen.isFinishing());

        server().upgradeAccountData(account, false);
        Intent main = null;
        // Each pass moves the main looper's clock on by one second, then sleeps 20 ms of real time
        // so other threads can deliver. At most 6000 passes, about two minutes of real time,
        // before main stays null and the assert fails.
        for (int i = 0; i < 6000 && main == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
            main = SignInSteps.nextStarted();
        }
        // isAssignableFrom also accepts a subclass of MainActivity as the started screen.
        assertTrue(main != null && MainActivity.class.isAssignableFrom(classOf(main)));
        assertTrue(screen.isFinishing());
    }

    /**
     * Turns ClassNotFoundException into an AssertionError, so an unknown class fails the test
     * rather than needing a checked throws clause.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
