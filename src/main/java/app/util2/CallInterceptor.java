package app.util2;

import android.content.Context;

import app.interactor.Callback;
import app.meet.MeetInfo;
import app.model2.UserBinder;
import call.CallConnection;
import livechat.MepClientDelegate;

/**
 * Lets the host app take over joining a meet: when it registered a meet-join listener, the meet
 * goes to that listener and the app does not join it itself.
 */
public class CallInterceptor {

    public static boolean intercept(UserBinder meet, Context context) {
        Callback<CallConnection> listener = MepClientDelegate.getMeetJoinListener();
        if (listener == null) {
            return false;
        }
        listener.onResult(null, new MeetInfo(meet));
        return true;
    }
}
