/*
 * Handles the meeting query result for an automatic audio join. It wraps the result in MeetInfo to
 * read mute-on-entry and joins audio with that setting; on error it joins unmuted.
 */
package com.belrazo.binder.ui.meet;

import app.meet.MeetInfo;

import com.belrazo.util.Log;

import app.model2.UserBinder;

import app.interactor.ResultCallback;

class MeetQueryCallback implements ResultCallback<UserBinder> {

    final LiveMeetActivity liveMeetActivity;

    MeetQueryCallback(LiveMeetActivity liveMeetActivity) {
        this.liveMeetActivity = liveMeetActivity;
    }

    @Override
    public void onCompleted(UserBinder userBinder) {
        Log.i(LiveMeetActivity.TAG, "queryMeet: onCompleted");
        MeetInfo info = new MeetInfo(userBinder);
        boolean muteAudio = info.isMuteOnEntry();
        liveMeetActivity.joinAudio(muteAudio);
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(LiveMeetActivity.TAG, "queryMeet: errorCode={}, message={}", errorCode, message);
        // Errors fall back to joining unmuted, so audio is joined whichever way the query ends.
        liveMeetActivity.joinAudio(false);
    }
}
