/*
 * Decides how a prepared JOIN_MEET request is sent once the meet-key lookup answers. If the lookup
 * returns a binder that this user owns, it first loads that binder's details through a new
 * repository and hands off to LoadMeetCallback. A null result, a binder owned by someone else or a
 * lookup error sends the request at once through LiveSessionInteractor.sendMeetRequest.
 */
package app.interactor;

import com.belrazo.util.Log;

import app.model2.UserBinder;
import app.protocol.Request;

class JoinMeetCallback implements ResultCallback<UserBinder> {

    final LiveSessionInteractor liveSession;
    final Request request;
    final app.interactor.ResultCallback callback;

    JoinMeetCallback(LiveSessionInteractor liveSession, Request request, app.interactor.ResultCallback callback){
        this.liveSession = liveSession;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onSuccess(UserBinder binder) {
        Log.d(LiveSessionInteractor.TAG, "queryMeet-onCompleted");
        // A null binder comes from a successful lookup that carried no data, and it takes the
        // direct send path like a non-owner.
        if(binder != null && binder.isOwner()) {
            Log.i(LiveSessionInteractor.TAG, "queryMeet-onCompleted: i\'m original host");
            BinderRepository repository = new BinderController();
            repository.addBinderListener(null);
            repository.loadBinderDetails(binder, new LoadMeetCallback(this, repository));
        } else {
            this.liveSession.sendMeetRequest(request, callback);
        }

    }

    @Override
    public void onError(int errorCode, String desc) {
        Log.w(LiveSessionInteractor.TAG, "queryMeet onError, errorCode={}, message={}", errorCode, desc);
        this.liveSession.sendMeetRequest(request, callback);
    }
}
