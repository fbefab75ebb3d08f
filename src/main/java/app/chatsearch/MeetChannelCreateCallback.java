/*
 * Handles the channel-creation result. On success it queries the binder by id and passes itself to
 * MeetQueryBinderCallback. On failure it refreshes the listener and hides progress.
 */
package app.chatsearch;

import com.belrazo.util.Log;

import app.mvp.BaseView;

import app.core.InteractorFactory;
import app.actionitems.ChatActionListener;
import app.interactor.ResultCallback;

/**
 * Gets the binder id produced by confirmRelation. Its fields are package-visible so
 * MeetQueryBinderCallback can reuse them.
 */
class MeetChannelCreateCallback implements ResultCallback<String> {
    final BaseView view;
    final ChatActionListener listener;

    MeetChannelCreateCallback(BaseView baseView, ChatActionListener chatActionListener) {
        this.view = baseView;
        this.listener = chatActionListener;
    }

    @Override
    public void onCompleted(String binderId) {
        Log.d("MeetActionUtils", "createMoxoChannel: onCompleted binderId = {}", binderId);
        // Progress stays visible here and is hidden later, either by MeetQueryBinderCallback or by
        // doStartAudioCall.
        InteractorFactory.getInstance().createTeamInteractor().queryBinder(binderId, new MeetQueryBinderCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.w("MeetActionUtils", "createMoxoChannel: errorCode = {}, message = {}", errorCode, message);
        // Failure refreshes before hiding progress, the same order as the failure paths in
        // MeetActionUtils.
        this.listener.onRefresh();
        this.view.hideProgress();
    }
}
