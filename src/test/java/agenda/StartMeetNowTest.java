package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import app.model2.UserBinder;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepwl.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 12, job 6 and issue 35 job 3: start a meeting now from a chat, under a topic typed on the meet-now screen (which lists the invitees); the live meeting screen opens. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StartMeetNowTest {

    @Before
    public void signIn() {
        MeetTestUtil.signUp("Pat");
    }

    @After
    public void leaveMeeting() {
        MeetManager.getInstance().leaveMeet();
        MeetTestUtil.idle();
    }

    @Test
    public void meetNowFromChatOpensLiveMeeting() {
        UserBinder chat = ChatTestUtil.createChat("Standup " + System.nanoTime());
        FragmentActivity main = MeetTestUtil.openMainWindow();

        // as the dashboard's "meet now" on a chat does (DashboardFragment2.navigateToCallNow)
        Bundle args = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(chat);
        args.putParcelable("UserBinderVO", Parcels.wrap(vo));
        Navigator.startCallNow(main, args);
        Intent callNow = MeetTestUtil.nextStarted();
        assertEquals(MXStackActivity.class.getName(), callNow.getComponent().getClassName());
        MXStackActivity stack = Robolectric.buildActivity(MXStackActivity.class, callNow).setup().get();
        MeetTestUtil.idle();
        assertNotNull("meet-now screen shown", MeetTestUtil.shown(stack, CallNowFragment.class));
        android.widget.EditText topic = stack.findViewById(R.id.et_topic);
        assertTrue("topic shown", topic.isShown());
        assertEquals("Default meet topic: Pat Host", topic.getText().toString());
        topic.setText("Quick sync");
        assertTrue("invitees shown", stack.findViewById(R.id.rv_invitees).isShown());
        assertTrue("invite offered", stack.findViewById(R.id.btn_invite).isShown());
        com.belrazo.mepwl.SignInSteps.screenshot(stack, "meet-now");

        stack.findViewById(R.id.btn_create).performClick();
        MeetTestUtil.idle();

        Intent live = MeetTestUtil.nextStarted();
        assertNotNull("a screen started", live);
        assertEquals(LiveMeetActivity.class.getName(), live.getComponent().getClassName());
        android.app.Activity meeting = MeetTestUtil.start(live);
        assertFalse("live meeting screen stays open", meeting.isFinishing());
    }
}
