package analytics;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import app.interactor.ResultCallback;
import app.model2.UserBinder;
import parcel.ParcelUtil;

import core.AppContext;

/**
 * Opens the incoming-meet screen (flag 5, the meet ring screen) for a tapped meet-invitation
 * notification; the notification's extras go along, with the meet its session_key names.
 */
public final class MiaIntentHandler {
    private MiaIntentHandler() {
    }

    public static void openMia(Intent notificationIntent) {
        Context context = AppContext.getContext();
        Intent intent = new Intent(context, Navigator.getActivityClass(5));
        if (notificationIntent.getExtras() != null) {
            intent.putExtras(notificationIntent.getExtras());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // the ring screen reads the meet from "UserBinderVO"; the push only names its session_key
        MeetManager.getInstance().queryMeet(notificationIntent.getStringExtra("session_key"), true, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder meet) {
                UserBinderVO vo = new UserBinderVO();
                vo.copyFrom(meet);
                intent.putExtra(UserBinderVO.class.getSimpleName(), ParcelUtil.wrap(vo));
                context.startActivity(intent);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("MiaIntentHandler", "openMia: meet not found, errorCode={}, message={}", errorCode, message);
            }
        });
    }
}
