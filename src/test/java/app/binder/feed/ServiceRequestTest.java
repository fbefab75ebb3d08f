package app.binder.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.protocol.Request;
import app.res.R;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepwl.SignInSteps;
import com.google.android.material.tabs.TabLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 78: a service request made in a channel from the requests screen shows as open; once closed, as closed. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    /** Signed in, with a channel the org's admin set up (on the server, outside the app), the requests screen. */
    private static Fragment openRequests() {
        String email = SignInSteps.account("Sr", "secret-1");
        Activity main = SignInSteps.signInToMainWindow(email, "secret-1");
        Request channel = new Request("CREATE_SR_CHANNEL");
        channel.setGroupId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
        channel.addParam("name", "Billing");
        channel.addParam("sequence", 7);
        SdkClient.getInstance().sendRequest(channel, null);

        Navigator.navigateToFragmentFullscreen(main, SearchFragment.class, null);
        MXStackActivity listScreen = Robolectric.buildActivity(MXStackActivity.class, SignInSteps.nextStarted()).setup().get();
        SignInSteps.idle();
        return listScreen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The new-request form, opened with the list's create button. */
    private static MXStackActivity openForm(Fragment list) {
        list.requireView().findViewById(R.id.fab_create).performClick();
        SignInSteps.idle();
        MXStackActivity formScreen = Robolectric.buildActivity(MXStackActivity.class, SignInSteps.nextStarted()).setup().get();
        SignInSteps.idle();
        return formScreen;
    }

    private static LinearLayout fields(MXStackActivity formScreen) {
        return (LinearLayout) formScreen.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
    }

    @Test
    public void createdRequestIsOpenThenClosed() {
        Fragment list = openRequests();
        MXStackActivity formScreen = openForm(list);
        LinearLayout fields = fields(formScreen);
        Spinner channels = (Spinner) fields.getChildAt(2);
        assertTrue(channels.getCount() > 0);
        ((EditText) fields.getChildAt(3)).setText("Invoice is wrong");
        ((EditText) fields.getChildAt(4)).setText("March invoice counts twice");
        fields.getChildAt(5).performClick();
        SignInSteps.idle();
        assertTrue(formScreen.isFinishing());

        TabLayout tabs = list.requireView().findViewById(R.id.tab_layout);
        RecyclerView rows = list.requireView().findViewById(R.id.recycler_view);
        assertEquals("Open count: 1", String.valueOf(tabs.getTabAt(0).getText()));
        assertTrue(shows(rows, "Invoice is wrong"));

        // An agent closes the request (acd_sr_status 40), as the server's side does.
        String boardId = null;
        java.util.List<app.model2.UserBinder> boards = new app.workspace.BoardSyncAdapter(SdkClient.getInstance()).getItems();
        SignInSteps.idle(); // the server's answer fills the list
        for (app.model2.UserBinder b : boards) {
            if (b.getAcdSrStatus() == 10) {
                boardId = b.getBoardId();
            }
        }
        Request close = new Request("UPDATE_BOARD");
        close.setObjectId(boardId);
        close.addParam("acd_sr_status", 40);
        SdkClient.getInstance().sendRequest(close, null);
        SignInSteps.idle();

        tabs.getTabAt(1).select();
        SignInSteps.idle();
        assertEquals("Open count: 0", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("Closed count: 1", String.valueOf(tabs.getTabAt(1).getText()));
        assertTrue(shows(rows, "Invoice is wrong"));
    }

    @Test
    public void requestWithoutTitleIsNotSent() {
        Fragment list = openRequests();
        MXStackActivity formScreen = openForm(list);
        LinearLayout fields = fields(formScreen);
        ((EditText) fields.getChildAt(4)).setText("No title given");
        fields.getChildAt(5).performClick();
        SignInSteps.idle();

        assertFalse(formScreen.isFinishing());
        TabLayout tabs = list.requireView().findViewById(R.id.tab_layout);
        assertEquals("Open count: 0", String.valueOf(tabs.getTabAt(0).getText()));
    }

    /** Whether a row on screen shows the text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
