/*
 * Tests a one-to-one call with a chat member through PeerCall and PeerCallSession, with no screen
 * involved. bo sets up two accounts that share a chat and hands back the other member. The first
 * test records every call state reported to a listener while it advances the main looper clock.
 * The second test looks up the private chat twice and compares the results.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.core.UserModel;
import app.interactor.ResultCallback;
import app.meet.MeetInfo;
import app.meet.MeetSession;
import app.model2.BoardUser;
import app.model2.UserBinder;
import call.CallState;
import callapi.Call;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A one-to-one call with a chat member: the call rings until the member has had time to answer, in their private chat. */
@RunWith(RobolectricTestRunner.class)
public class PeerCallTest {

    /** Ann and Bo share a chat; signed in as Ann, Bo as that chat's member. */
    private static BoardUser bo() {
        // Bo signs up first and Ann second, so Ann is the signed-in account when the chat is made.
        String bo = ChatTestUtil.signUp("Bo");
        ChatTestUtil.signUp("Ann");
        for (BoardUser user : ChatTestUtil.createChat("Plans", bo).getParticipants()) {
            if (!user.isSignedInUser()) {
                return user;
            }
        }
        // Reached only when every participant is the signed-in user.
        throw new AssertionError("Bo is not in the chat");
    }

    @Test
    public void callRingsUntilThePeerHasHadTimeToAnswer() {
        UserModel peer = new UserModel(bo());
        UserBinder chat = ChatTestUtil.createChat("Call");
        PeerCall call = new PeerCall(peer, new MeetInfo(chat), new MeetSession(chat));
        // Only state changes are recorded; the other callbacks are left empty.
        List<CallState> shown = new ArrayList<>();
        call.setCallListener(new Call.CallListener() {
            public void onCallStarted(Call c) { }
            public void onCallPrepared(Call c) { }
            public void onCallConnected(Call c) { }
            public void onPeerUpdated() { }
            public void onCallStateChanged(CallState state) { shown.add(state); }
            public void onCallEnded(Call c) { }
        });
        ChatTestUtil.idle();
        assertEquals("still ringing", new ArrayList<>(), shown);
        // Moves the main looper clock 30 s forward without any real waiting, so the ringing time
        // runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("no answer after the wait", List.of(CallState.NO_ANSWER), shown);
    }

    @Test
    public void callFindsThePrivateChatWithTheMember() {
        BoardUser bo = bo();
        List<UserBinder> found = new ArrayList<>();
        // Two lookups: the first may make the chat, and the second must return the same board.
        for (int i = 0; i < 2; i++) {
            PeerCallSession.findPrivateChat(new UserModel(bo), true, new ResultCallback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder chat) {
                    found.add(chat);
                }
            });
            ChatTestUtil.idle();
        }
        assertNotNull("the private chat is made", found.get(0));
        assertEquals("and found again", found.get(0).getBoardId(), found.get(1).getBoardId());
    }
}
