package app.members;

import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.invite;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static com.belrazo.mepwl.SignInSteps.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.client.SdkClient;
import app.model2.UserBinder;
import app.res.StringRes;
import app.res.ViewIds2;
import app.workspace.MepCoreManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.widget.MXCoverView;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import parcel.ParcelUtil;

/** Issue 8 job 6: a chat's members show their presence (a member out of office has the presence dot). */
@RunWith(RobolectricTestRunner.class)
public class MembersPresenceTest {

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void signOutAfter() {
        SdkClient.getInstance().clearSession();
    }

    /** Whether the member row showing the name has its presence dot. */
    private static boolean dotOf(RecyclerView list, String name) throws Exception {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(ViewIds2.member_title)).getText())) {
                Field visible = MXCoverView.class.getDeclaredField("presenceVisible");
                visible.setAccessible(true);
                return visible.getBoolean(row.findViewById(ViewIds2.member_cover));
            }
        }
        throw new AssertionError("no member row " + name);
    }

    @Test
    public void aMemberOutOfOfficeShowsThePresenceDot() throws Exception {
        String bea = signUp("Bea", "Away");
        // Bea sets herself out of office from now on, as the out-of-office editor saves it
        MepCoreManager.getInstance().getUserManager().updateOutOfOffice(System.currentTimeMillis() - 1000, 0,
                new long[2], "", "", null);
        idle();
        signUp("Al", "Here");
        UserBinder chat = createGroupChat("Team");
        invite(chat, bea);

        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", ParcelUtil.wrap(UserBinderVO.fromUserBinder(chat)));
        MXStackActivity screen = start(MXStackActivity.class, MXStackActivity.createIntent(RuntimeEnvironment.getApplication(),
                MXStackActivity.class, MembersFragment.class.getName(), args, MembersFragment.TAG));
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
        RecyclerView list = findList(root);
        assertTrue(dotOf(list, "Bea Away"));
        assertFalse(dotOf(list, screen.getString(StringRes.self_name_format, "Al Here")));
    }

    private static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
