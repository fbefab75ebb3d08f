/*
 * Static debug hooks, one per profile event, that each write a line tagged "OnMyProfileCallback"
 * naming the event.
 */
package app.interactor;

import com.belrazo.util.Log;

import app.model2.Board;

public final class MyProfileCallbackLogger {
    /**
     * The listener argument is not used and none of these methods forwards the event to it, so
     * calling one only logs.
     */
    public static void onEmailVerified(MyProfileInteractor.MyProfileListener listener) {
        Log.d("OnMyProfileCallback", "onEmailVerified: ");
    }

    /**
     * meetRoomBoard is not logged either; only the event name reaches the log.
     */
    public static void onMeetRoomUpdated(MyProfileInteractor.MyProfileListener listener, Board meetRoomBoard) {
        Log.d("OnMyProfileCallback", "onMeetRoomUpdated: ");
    }

    public static void onOrgUpToDate(MyProfileInteractor.MyProfileListener listener) {
        Log.d("OnMyProfileCallback", "onOrgUpToDate: ");
    }

    public static void onUserLoadCompleted(MyProfileInteractor.MyProfileListener listener) {
        Log.d("OnMyProfileCallback", "onUserLoadCompleted: ");
    }

    public static void onUserLoading(MyProfileInteractor.MyProfileListener listener) {
        Log.d("OnMyProfileCallback", "onUserLoading: ");
    }

    public static void onUserOrgUpdated(MyProfileInteractor.MyProfileListener listener) {
        Log.d("OnMyProfileCallback", "onUserOrgUpdated: ");
    }

    public static void onUserUpgradeCompleted(MyProfileInteractor.MyProfileListener listener) {
        Log.d("OnMyProfileCallback", "onUserUpgradeCompleted: ");
    }

    public static void onUserUpgrading(MyProfileInteractor.MyProfileListener listener) {
        Log.d("OnMyProfileCallback", "onUserUpgrading: ");
    }
}
