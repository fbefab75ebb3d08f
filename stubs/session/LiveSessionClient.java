// Stand-in for the meeting media SDK's session client (the SDK is a device/media service that can't be
// had here): joins a meeting as a guest through the app's live session (the server stand-in's JOIN_MEET
// with the guest's name, email and the meeting's passcode) and hands back the joined LiveSession.
package session;

import android.text.TextUtils;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession;

import app.client.SdkClient;
import app.interactor.LiveSessionInteractor;
import app.interactor.ResultCallback;
import app.res.MepClientInternal;
import callbacks.AppContextHolder;
import meetoptions.JoinOptions;

public class LiveSessionClient {
    private static final LiveSessionClient INSTANCE = new LiveSessionClient();

    public static LiveSessionClient getInstance() {
        return INSTANCE;
    }

    /**
     * Joins the meeting sessionId (else the params' meetId) without an account: userId is null for a
     * guest; the guest shows under params.userName / params.email.
     */
    public void joinAnonymously(String sessionId, String userId, AppContextHolder context, MeetOptions.StartParams params,
                                JoinOptions options, final MeetCallback<MeetSession> callback) {
        String meetKey = !TextUtils.isEmpty(sessionId) ? sessionId : params.meetId;
        final SdkClient sdk = SdkClient.getInstance();
        final LiveSessionInteractor liveSession = new LiveSessionInteractor();
        liveSession.join(sdk, MepClientInternal.getMeetCallbacks(), null);
        liveSession.scheduleMeet(meetKey, params.userName, params.email, params.passcode, new ResultCallback<String>() {
            @Override
            public void onSuccess(String key) {
                if (callback != null) {
                    callback.onSuccess(new LiveSession(sdk, liveSession));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                liveSession.disconnect();
                if (callback != null) {
                    callback.onError(new MeetError(errorCode, message));
                }
            }
        });
    }
}
