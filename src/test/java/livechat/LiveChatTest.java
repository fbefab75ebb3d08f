package livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import app.client.SdkClient;
import app.interactor.Callback2;
import app.protocol.Request;
import app.protocol.Response;
import app.res.MepClientInternal;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import com.belrazo.mepwl.SignInSteps;
import java.util.ArrayList;
import java.util.List;
import model.LiveChannel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 14 job 2: a host app opens a live chat on a routing channel; the chat opens and the user writes in it. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    private String orgId;

    @Before
    public void signOut() {
        SdkClient.getInstance().clearSession();
    }

    @After
    public void liveChatOff() {
        if (orgId != null) {
            Request caps = new Request("UPDATE_GROUP");
            caps.setObjectId(orgId);
            caps.addDataItem("group_caps", "{}");
            SdkClient.getInstance().sendRequest(caps, null);
        }
    }

    @Test
    public void liveChatOpensAndContinues() {
        String email = SignInSteps.account("Live", "secret-1");
        // the org's admin turns live chat on, and the user is a verified client (server side, outside the app)
        ((app.client.LocalSdkClient) SdkClient.getInstance()).login(email, null, "secret-1", null, null);
        String userId = SdkClient.getInstance().getAccessToken(); // the stand-in names the user id so
        Response org = SdkClient.getInstance().sendRequest(new Request("READ_ORG_BY_ACCOUNT"), null);
        orgId = org.getData().getString("org_id");
        Request caps = new Request("UPDATE_GROUP");
        caps.setObjectId(orgId);
        caps.addDataItem("group_caps", "{\"enable_acd\":true}");
        SdkClient.getInstance().sendRequest(caps, null);
        Request verified = new Request("UPDATE_USER");
        verified.setObjectId(userId);
        verified.addDataItem("is_verified", true);
        SdkClient.getInstance().sendRequest(verified, null);
        SdkClient.getInstance().clearSession();
        SignInSteps.signInToMainWindow(email, "secret-1");

        List<String> result = new ArrayList<>();
        MepClientInternal.openLiveChat(new LiveChannel(7, null), new Callback2<Void>() {
            @Override
            public void onSuccess(Void data) {
                result.add("ok");
            }

            @Override
            public void onError(int code, String message) {
                result.add(code + " " + message);
            }
        });
        SignInSteps.idle();
        assertEquals("[ok]", result.toString());
        Intent started = SignInSteps.nextStarted();
        assertNotNull("live chat opened", started);
        Activity chat = ChatTestUtil.showStarted(started);
        ChatTestUtil.send(chat, "Hello, I need help");
        ChatTestUtil.layout(chat);
        assertTrue(ChatTestUtil.texts(chat.getWindow().getDecorView()).contains("Hello, I need help"));
    }
}
