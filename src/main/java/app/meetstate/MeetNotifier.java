package app.meetstate;

import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.util.Log;

import app.model2.UserBinder;
import app.res.StringRes;
import core.AppContext;

/**
 * Tells the user (and the log) what happens when a call is started from a meet entry.
 */
public class MeetNotifier {
    private static final String TAG = "MeetNotifier";

    /** Another meeting runs already: when show, the user is told so. */
    public static void notifyMeetBusy(boolean show) {
        Log.w(TAG, "notifyMeetBusy: another meet is in progress");
        if (show) {
            MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.meetInProgressMessage), null);
        }
    }

    public static void notifyJoining(UserBinder meet) {
        Log.i(TAG, "notifyJoining: meet={}", meet != null ? meet.getMeetId() : null);
    }
}
