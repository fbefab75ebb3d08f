package app.res;

import android.content.Context;

import com.belrazo.binder.ui.util.MXAlertDialog;

import app.interactor.ResultCallback;
import core.AppContext;

/**
 * Joining a meet from a meet entry (see MepClientInternal.joinMeet) and telling the user when it
 * failed.
 */
public class MeetJoinHelper {

    public static void joinMeet(Context context, String meetKey, String phone, boolean isOptedIn, ResultCallback<Void> callback) {
        MepClientInternal.joinMeet(context, meetKey, phone, isOptedIn, callback);
    }

    public static void showJoinError(Context context, int errorCode) {
        MXAlertDialog.showAlert(context != null ? context : AppContext.getContext(),
                AppContext.getString(StringRes.join_meet_failed), null);
    }
}
