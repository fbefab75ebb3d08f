/*
 * Continues a session-code meeting query after a waiting user was created for the session. The
 * repository is released on both paths. Success goes on to checkMeetingSecurity with the context,
 * session code, password and caller callback kept by the owning QueryMeetingCallback. Failure is
 * passed to that caller.
 */
package app.res;

import com.belrazo.util.Log;

import app.interactor.Callback;
import app.interactor.ResultCallback;
import app.interactor.BinderRepository;

/**
 * 创建等待用户后的回调
 */
final class CreateWaitingUserCallback implements Callback<Void> {
    final QueryMeetingCallback owner;
    final BinderRepository repository;

    CreateWaitingUserCallback(QueryMeetingCallback owner, BinderRepository repository) {
        this.owner = owner;
        this.repository = repository;
    }

    @Override
    public void onCompleted(Void unused) {
        Log.d("MEPClientInternal", "createWaitingRoomUser() onComplete");
        // The repository is released first because checkMeetingSecurity is not given it.
        repository.release();
        QueryMeetingCallback outer = owner;
        MepClientInternal.checkMeetingSecurity(outer.context, outer.sessionCode, outer.password, outer.callback);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("MEPClientInternal", "createWaitingRoomUser() onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
        repository.release();
        if (owner.callback != null) {
            owner.callback.onError(errorCode, errorMsg);
        }
    }
}
