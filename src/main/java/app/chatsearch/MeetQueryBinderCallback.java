/*
 * Receives the binder queried after channel creation and restarts the normal start flow with it.
 * It keeps no view or listener of its own and reads both from the channel callback it was built
 * with.
 */
package app.chatsearch;

import com.belrazo.util.Log;

import app.model2.UserBinder;

import app.interactor.ResultCallback;

/**
 * Final step of channel creation. The queried binder goes to doStartAudioCall with the creating
 * callback's view and listener.
 */
class MeetQueryBinderCallback implements ResultCallback<UserBinder> {
    final MeetChannelCreateCallback channelCallback;

    MeetQueryBinderCallback(MeetChannelCreateCallback channelCallback) {
        this.channelCallback = channelCallback;
    }

    @Override
    public void onCompleted(UserBinder userBinder) {
        Log.d("MeetActionUtils", "queryBinder() onCompleted, userBinder={}", userBinder);
        MeetChannelCreateCallback meetChannelCreateCallback = this.channelCallback;
        // From here the call follows the same host check and service-type choice as a chat that
        // already had a binder.
        MeetActionUtils.doStartAudioCall(userBinder, meetChannelCreateCallback.view, meetChannelCreateCallback.listener);
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.w("MeetActionUtils", "queryBinder() onError, errorCode={}, message={}", errorCode, message);
        // A query failure ends the chain the same way a channel failure does: refresh, then hide
        // progress.
        this.channelCallback.listener.onRefresh();
        this.channelCallback.view.hideProgress();
    }
}
