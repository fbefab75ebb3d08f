package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.client.SdkClient;
import app.res.ViewIds2;
import com.belrazo.mepsdk.ChatsetTestUtil;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.HomeTestUtil;
import com.belrazo.mepwl.SignInSteps;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6, job 1: the dashboard, the first tab of the main window; an empty account sees its greeting and no cards. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragment2Test {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    /** Opens the main window on the dashboard, once its cards are laid out (the card order is applied a moment later). */
    private static MainActivity openDashboard(String account) {
        MainActivity window = SignInSteps.signInToMainWindow(account, "Secret123!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HomeTestUtil.layOut(window);
        return window;
    }

    private static boolean shown(MainActivity window, int id) {
        View card = window.findViewById(id);
        return card != null && card.isShown();
    }

    @Test
    public void emptyAccountShowsNoCards() {
        String me = ChatsetTestUtil.signUp("Emil", "Empty");
        SdkClient.getInstance().clearSession();

        MainActivity window = openDashboard(me);
        assertEquals("greets by first name", "Emil", ((TextView) window.findViewById(ViewIds2.user_name)).getText().toString());
        assertFalse("no chats card", shown(window, ViewIds2.group_section));
        assertFalse("no flows card", shown(window, ViewIds2.flow_section));
    }

    @Test
    public void chatsCardShowsTheAccountsChats() {
        String me = ChatsetTestUtil.signUp("Dina", "Dash");
        String chat = "Budget talk " + System.nanoTime();
        ChatsetTestUtil.createGroupChat(chat);
        SdkClient.getInstance().clearSession();

        MainActivity window = openDashboard(me);
        assertTrue("chats card shown", shown(window, ViewIds2.group_section));
        assertNotNull("lists the chat", ChatsetTestUtil.findText(window.findViewById(ViewIds2.group_list), chat));
        assertFalse("no flows card", shown(window, ViewIds2.flow_section));
    }
}
