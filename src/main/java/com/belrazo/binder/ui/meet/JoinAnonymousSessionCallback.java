/*
 * Continues an anonymous meeting join after an earlier step reports back. On success it copies the
 * join details kept from its constructor into new start params and asks LiveSessionClient to join
 * anonymously, handing over a JoinAnonymousSessionResultCallback that reads this object's fields.
 * On error it logs and passes the code and message to the caller's JoinCallback, when there is
 * one.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.util.Log;

import callbacks.AppContextHolder;
import app.interactor.Callback;
import session.LiveSessionClient;
import session.MeetOptions;

class JoinAnonymousSessionCallback implements Callback<Void> {

    JoinAnonymousSessionCallback(MeetManager meetManager, String meetId, String passcode, String userName, String email, MeetManager.JoinCallback callback)
    {
        this.meetManager = meetManager;
        this.meetId = meetId;
        this.passcode = passcode;
        this.userName = userName;
        this.email = email;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void obj)
    {
        MeetOptions.StartParams startParams = new MeetOptions.StartParams();
        startParams.meetId = meetId;
        startParams.passcode = passcode;
        startParams.userName = userName;
        startParams.email = email;
        Log.d("LiveMeetManager", "joinSessionAsAnonymousForApp begin!");
        LiveSessionClient liveSessionClient = LiveSessionClient.getInstance();
        // The join is keyed by the manager's meetId field, while startParams carries the meetId
        // given to this callback.
        String sessionId = meetManager.meetId;
        // No user id is passed for an anonymous join.
        String userId = null;
        MeetCallback<MeetSession> callback = new JoinAnonymousSessionResultCallback(this);
        liveSessionClient.joinAnonymously(sessionId, userId, AppContextHolder.getInstance(), startParams, meetManager.joinOptions, callback);
    }

    @Override
    public void onError(int errorCode, String message)
    {
        Log.w("LiveMeetManager", "joinSessionAsAnonymousForApp() fetchSessionOwnerCap onError, errorCode={}, message={}", Integer.valueOf(errorCode), message);
        if(callback != null) {
            callback.onError(errorCode, message);
        }
    }

    /**
     * Package-private so JoinAnonymousSessionResultCallback can read them through its outer
     * reference.
     */
    final MeetManager meetManager;
    final String meetId;
    final String passcode;
    final String userName;
    final String email;
    final MeetManager.JoinCallback callback;

}
