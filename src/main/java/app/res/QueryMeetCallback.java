/*
 * Wraps a queried meet binder in MeetInfo for the caller and hands errors to
 * MepClientInternal.reportMeetError.
 */
package app.res;

import com.belrazo.util.Log;

import app.interactor.Callback2;

import app.interactor.Callback;
import app.meet.MeetInfo;
import app.model2.UserBinder;

/**
 * 查询 Meet 的内部回调，将 UserBinder 包装成 MeetInfo 并回调
 */
final class QueryMeetCallback implements Callback<UserBinder> {
    final Callback2 callback;

    QueryMeetCallback(Callback2 callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(UserBinder binder) {
        Log.i("MEPClientInternal", "queryMeet: onCompleted");
        MeetInfo info = null;
        // A null binder is reported as a completed query with null info, not as an error. With no
        // callback, nothing is built.
        if (callback != null) {
            if (binder != null) {
                info = new MeetInfo(binder);
            }
            callback.onCompleted(info);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("MEPClientInternal", "queryMeet: errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
        // The callback may be null here, and it is handed to reportMeetError as it is.
        MepClientInternal.reportMeetError(errorCode, errorMsg, callback);
    }
}
