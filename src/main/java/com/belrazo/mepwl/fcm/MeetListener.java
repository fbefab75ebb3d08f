package com.belrazo.mepwl.fcm;

/**
 * The host app's meet listener (MepClientInternal.setMeetListener) when it also wants to hear
 * that a meet it was invited to is ready, once its status settled after the push.
 */
public interface MeetListener extends sdkapi.MeetListener {
    void onMeetReady(int meetId);
}
