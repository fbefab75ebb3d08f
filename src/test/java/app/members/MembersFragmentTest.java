/*
 * Checks that a group chat's members screen lists an invited member by full name. Bea signs up,
 * then Al; the chat is created and Bea invited after both sign-ups. openMembers hosts
 * MembersFragment in MXStackActivity and lays out its window, so the view tree can be searched,
 * and MembersPresenceTest reuses it.
 */
package app.members;

import static com.belrazo.mepsdk.ChatsetTestUtil.createGroupChat;
import static com.belrazo.mepsdk.ChatsetTestUtil.findText;
import static com.belrazo.mepsdk.ChatsetTestUtil.invite;
import static com.belrazo.mepsdk.ChatsetTestUtil.signUp;
import static com.belrazo.mepsdk.ChatsetTestUtil.start;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.view.View;
import app.client.SdkClient;
import app.model2.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import parcel.ParcelUtil;

/** View a chat's members. */
@RunWith(RobolectricTestRunner.class)
public class MembersFragmentTest {

    /**
     * Unlike DataJobsTest, the main looper is not drained after clearing.
     */
    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @Test
    public void listsTheChatsMembers() {
        // Bea's returned value is kept for the invite.
        String bea = signUp("Bea", "Member");
        signUp("Al", "Owner");
        UserBinder chat = createGroupChat("Team");
        invite(chat, bea);

        // The name searched for joins the first and last names given to signUp.
        assertNotNull("Bea is listed", findText(openMembers(chat), "Bea Member"));
    }

    /** The chat's members screen (MembersFragment in its stack screen), laid out; its window's root. */
    static View openMembers(UserBinder chat) {
        Bundle args = new Bundle();
        // The chat goes in as a wrapped parcelable under the argument key passed on to the
        // fragment.
        args.putParcelable("UserBinderVO", ParcelUtil.wrap(UserBinderVO.fromUserBinder(chat)));
        // The intent names the fragment class and tag that the stack screen hosts.
        MXStackActivity screen = start(MXStackActivity.class, MXStackActivity.createIntent(RuntimeEnvironment.getApplication(),
                MXStackActivity.class, MembersFragment.class.getName(), args, MembersFragment.TAG));
        View root = screen.getWindow().getDecorView();
        // An exact 1080 by 1920 pixel measure followed by layout gives the views, the list rows
        // among them, sizes and positions before the tree is searched.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }
}
