/*
 * Handles the meeting object fetched for an automatic audio join. It joins audio with the object's
 * mute-on-entry setting, or unmuted when the fetch fails.
 */
package com.belrazo.binder.ui.meet;

import call.CallConnection;

import com.belrazo.util.Log;

import app.meet.MeetInfo;

import app.interactor.ResultCallback;

class MeetObjCallback implements ResultCallback<CallConnection> {

    final LiveMeetActivity liveMeetActivity;

    MeetObjCallback(LiveMeetActivity liveMeetActivity) {
        this.liveMeetActivity = liveMeetActivity;
    }

    @Override
    public void onCompleted(CallConnection conn) {
        Log.i(LiveMeetActivity.TAG, "getMeetObj: onCompleted");
        // The result is cast to MeetInfo, so it must be a MeetInfo at runtime or this throws
        // ClassCastException.
        boolean muteAudio = ((MeetInfo) conn).isMuteOnEntry();
        liveMeetActivity.joinAudio(muteAudio);
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(LiveMeetActivity.TAG, "getMeetObj: errorCode={}, message={}", errorCode, message);
        liveMeetActivity.joinAudio(false);
    }
}
