package app.binder.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.client.SdkClient;
import app.interactor.MyProfileInteractorImpl;
import app.model2.UserBinder;
import app.protocol.Request;
import app.res.R;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.FilesTestUtil;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepwl.SignInSteps;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 11 job 6, pick a file: a service request's files page (ServiceRequestFragment) lists its file; a tap opens it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestFilesTest {

    @After
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void requestsFileIsListedAndOpens() throws Exception {
        // signed in, with a channel the org's admin set up (on the server), a request made from the requests screen
        Activity main = SignInSteps.signInToMainWindow(SignInSteps.account("Srf", "secret-1"), "secret-1");
        Request channel = new Request("CREATE_SR_CHANNEL");
        channel.setGroupId(MyProfileInteractorImpl.getInstance().getAvatarUrl());
        channel.addParam("name", "Billing");
        channel.addParam("sequence", 7);
        SdkClient.getInstance().sendRequest(channel, null);
        Navigator.navigateToFragmentFullscreen(main, SearchFragment.class, null);
        MXStackActivity listScreen = Robolectric.buildActivity(MXStackActivity.class, SignInSteps.nextStarted()).setup().get();
        SignInSteps.idle();
        Fragment list = listScreen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        list.requireView().findViewById(R.id.fab_create).performClick();
        SignInSteps.idle();
        MXStackActivity formScreen = Robolectric.buildActivity(MXStackActivity.class, SignInSteps.nextStarted()).setup().get();
        SignInSteps.idle();
        LinearLayout fields = (LinearLayout) formScreen.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
        ((EditText) fields.getChildAt(3)).setText("Refund please");
        ((EditText) fields.getChildAt(4)).setText("Receipt attached");
        fields.getChildAt(5).performClick();
        SignInSteps.idle();

        // the requester's receipt, uploaded into the request
        UserBinder request = null;
        java.util.List<UserBinder> boards = new app.workspace.BoardSyncAdapter(SdkClient.getInstance()).getItems();
        SignInSteps.idle(); // the server's answer fills the list
        for (UserBinder b : boards) {
            if (b.getAcdSrStatus() == 10) {
                request = b;
            }
        }
        FilesTestUtil.uploadFile(request, "receipt.pdf");

        // the request's row opens its files page; the file's row opens the file
        row(list.requireView(), "Refund please").performClick();
        SignInSteps.idle();
        MXStackActivity filesScreen = Robolectric.buildActivity(MXStackActivity.class, SignInSteps.nextStarted()).setup().get();
        SignInSteps.idle();
        assertEquals(ServiceRequestFragment.class,
                filesScreen.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
        View file = row(filesScreen.getWindow().getDecorView(), "receipt.pdf");
        assertNotNull("the file is listed", file);
        file.performClick();
        SignInSteps.idle();
        Intent opened = SignInSteps.nextStarted();
        assertEquals(PagerActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** The row (a direct child of a list) that shows the text, or null. */
    private static View row(View view, String text) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (group instanceof androidx.recyclerview.widget.RecyclerView && shows(child, text)) {
                    return child;
                }
                View found = row(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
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
