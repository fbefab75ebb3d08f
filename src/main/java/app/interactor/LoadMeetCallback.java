/*
 * Finishes the owner's join path that JoinMeetCallback starts. Once the binder load ends it sets
 * auto_recording on the shared join request, sends it through the same interactor and callback,
 * then releases the repository.
 */
package app.interactor;

import com.belrazo.util.Log;

import app.callbacks.BinderResult;

class LoadMeetCallback implements ResultCallback<BinderResult> {

    final JoinMeetCallback joinCallback;
    final BinderRepository binderRepository;

    LoadMeetCallback(JoinMeetCallback joinCallback, BinderRepository binderRepository){
        this.joinCallback = joinCallback;
        this.binderRepository = binderRepository;
    }

    @Override
    public void onSuccess(BinderResult result) {
        Log.i(LiveSessionInteractor.TAG, "load: completed");
        if(binderRepository != null) {
            // The loaded repository's isSyncing becomes the auto_recording value; a failed load
            // sends false instead.
            joinCallback.request.addParam("auto_recording", binderRepository.isSyncing());
            joinCallback.liveSession.sendMeetRequest(joinCallback.request, joinCallback.callback);
            binderRepository.release();
        }

    }

    @Override
    public void onError(int errorCode, String desc) {
        Log.e(LiveSessionInteractor.TAG, "load: errorCode={}, message={}", errorCode, desc);
        // On error the request is sent whether or not a repository exists; only the release needs
        // one.
        joinCallback.request.addParam("auto_recording", Boolean.FALSE);
        joinCallback.liveSession.sendMeetRequest(joinCallback.request, joinCallback.callback);
        if(binderRepository != null) {
            binderRepository.release();
        }

    }
}
