/*
 * Starts a scheduled meet, or joins it if it has already started. Started meets are handed to
 * CallLauncher. Otherwise the meet is started through MeetManager with the record flag, but only
 * when no other meet is in progress. A progress dialog covers the start. On success the call state
 * is set, with video on only for an owner whose host video is enabled, and the live meet screen
 * opens.
 */
package app.call4;

import core.AppContext;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import app.res.StringRes;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import app.model2.BoardUser;
import app.model2.UserBinder;

import app.util2.BinderUtil;

import app.meet.MeetInfo;

public class ScheduledMeetStarter {
    private static final String TAG = "b";
    private final UserBinder meet;
    private final Context context;
    /**
     * Passed unchanged to MeetManager.startScheduled.
     */
    private final boolean recordEnabled;

    public ScheduledMeetStarter(Context context, UserBinder userBinder, boolean recordEnabled) {
        this.context = context;
        this.meet = userBinder;
        this.recordEnabled = recordEnabled;
    }

    /**
     * The progress dialog shown here is dismissed in both onStarted and onFailed.
     */
    private void startMeeting(UserBinder meet) {
        ProgressHelper.showWithMessage(this.context, AppContext.getString(StringRes.startingMeet));
        MeetManager.getInstance().startScheduled(meet, null, recordEnabled, new MeetManager.MeetStartCallback() {
            @Override
            public void onStarted(String meetKey) {
                // Video is turned on only when both conditions hold: the current user owns the
                // meet and host video is enabled. If another user owns it, the call starts with
                // video off.
                if (new MeetInfo(meet).getOwner().isMyself() && meet.isHostVideoOn()) {
                    MeetManager.getInstance().updateCallState(true, true);
                } else {
                    MeetManager.getInstance().updateCallState(true, false);
                }
                Bundle bundle = new Bundle();
                // An empty Bundle is passed, so the live meet screen gets no extras from this
                // path.
                Navigator.navigateToLiveMeet(context, bundle);
                ProgressHelper.dismiss();
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                // The dialog is dismissed and the error is logged and shown to the user.
                ProgressHelper.dismiss();
                Log.w(TAG, "startMeeting(), failed: code={}, msg={}", errorCode, errorMsg);
                // Falls back to the numeric code when there is no message, so code 12 with a null
                // message shows the toast "12".
                Toast.makeText(context, errorMsg != null ? errorMsg : String.valueOf(errorCode),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns false only when the meet has not started and another meet is in progress. For
     * started meets the result of startOrJoinCall is not passed on; this method returns true.
     */
    public boolean startScheduledMeet4() {
        if (this.meet != null) {
            if (this.meet.isMeetStarted()) {
                CallLauncher startOrCallLauncher = new CallLauncher(this.context, this.meet);
                startOrCallLauncher.startOrJoinCall();
            } else if (!MeetManager.isMeetInProgress()) {
                // The other member is looked up here only for the log line below.
                BoardUser singleOtherMember = BinderUtil.getSingleOtherMember(this.meet);
                Log.i(TAG, "startScheduledMeet: peer={}", singleOtherMember);
                startMeeting(this.meet);
            } else {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
                return false;
            }
        }
        return true;
    }
}
