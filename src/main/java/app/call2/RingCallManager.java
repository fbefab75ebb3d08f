/*
 * Process-wide singleton that remembers the last ringing call for analytics and starts the ring
 * screens. Both ring entry points return early when ring calls are disabled in settings. They then
 * validate their input and hand off to Navigator with a RingType chosen from the meet's call flag.
 */
package app.call2;

import analytics.Analytics;
import core.AppContext;

import app.interactor.AccountLookup;
import app.model2.BaseObject;
import app.model2.Meet;
import app.model2.UserBinder;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.util.Log;

import settings.SettingsManager;

public class RingCallManager {
    private static final String TAG = "l";

    /**
     * volatile so that a call set on one thread is visible to getLastRingCall on another.
     */
    private volatile BaseObject lastRingCall;

    public enum RingType {
        NORMAL,
        UC
    }

    /**
     * volatile is needed for the double-checked locking in getInstance to publish a fully
     * constructed instance.
     */
    private static volatile RingCallManager instance = null;

    private RingCallManager() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static RingCallManager getInstance() {
        if (instance == null) {
            synchronized (RingCallManager.class) {
                if (instance == null) {
                    instance = new RingCallManager();
                }
            }
        }
        return instance;
    }

    public BaseObject getLastRingCall() {
        return lastRingCall;
    }

    /**
     * The analytics meet key follows the call's type: the session key for a UserBinder, the meet
     * key for a Meet, and null for anything else, including a null call.
     */
    public void setLastRingCall(BaseObject call) {
        Log.i(TAG, "setLastRingCall: meet={}", call);
        this.lastRingCall = call;
        if (call instanceof UserBinder) {
            Analytics.getInstance().setMeetKey(((UserBinder) call).getMeetSessionKey());
        } else if (call instanceof Meet) {
            Analytics.getInstance().setMeetKey(((Meet) call).getMeetKey());
        } else {
            Analytics.getInstance().setMeetKey(null);
        }
    }

    /**
     * Rings only when settings allow it, the meet is non-null and source resolves to an account
     * via AccountLookup. The account's object id is passed on, and the flag picks UC over NORMAL.
     */
    public void startRing(Meet meet, String source, boolean isFromFCM, boolean isNotificateService) {
        Log.d(TAG, "startRing: userId={}, autoAccept={}, isFromNormalMIA={}", source, isFromFCM, isNotificateService);
        if (!SettingsManager.getInstance().getSettings().ringCallEnabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }
        if (meet == null) {
            Log.w(TAG, "startRing: invalid meet object");
            return;
        }
        BaseObject contact = new AccountLookup().findByUserId(source);
        if (contact != null) {
            Navigator.startRingCall(AppContext.getContext(), meet, null, contact.getObjectId(), meet.isMxCallFlag() ? RingType.UC : RingType.NORMAL, isFromFCM, isNotificateService);
        } else {
            Log.w(TAG, "startRing: invalid account!");
        }
    }

    /**
     * Skips anything that is not a meet, and meets owned by this user, so a host is not rung for
     * their own meet.
     */
    public void startRingForMeet(UserBinder meet, String userId, boolean autoAccept) {
        if (!SettingsManager.getInstance().getSettings().ringCallEnabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }
        if (meet == null || !meet.isMeet()) {
            Log.w(TAG, "startRing: not a meet");
        } else if (meet.isOwner()) {
            Log.w(TAG, "startRing: you are meet host");
        } else {
            Navigator.startRingMeet(AppContext.getContext(), meet, userId, meet.isCallFlagOn() ? RingType.UC : RingType.NORMAL, autoAccept);
        }
    }
}
