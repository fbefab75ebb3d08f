/*
 * Decides what to do with a meeting binder from its waiting-room roster. The roster entry picked
 * by MeetUtil.findHost sets the branch. With no entry, the user is added as a member and
 * CreateWaitingRoomUserCallback opens the waiting room. A pending entry opens it directly, a
 * blocked one reports an error, and an approved one returns the binder. This flow owns the
 * repository, and each branch that ends here releases it.
 */
package app.res;

import android.app.Activity;
import android.content.Context;

import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;

import app.call.util.MeetUtil;

import java.util.List;

import app.callbacks.WaitingStatus;

import app.model2.SessionRoster;
import app.model2.UserBinder;

import app.interactor.BinderRepository;
import app.interactor.Callback;
import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;

import meeting.JoinMeetingData;

/**
 * 查询等候室用户列表的回调
 */
final class FetchWaitingUsersCallback implements Callback<List<SessionRoster>> {
    /**
     * These fields are package-private so CreateWaitingRoomUserCallback can read the context,
     * binder, repository and callback.
     */
    final UserBinder binder;
    final BinderRepository repository;
    final Context context;
    final ResultCallback callback;

    FetchWaitingUsersCallback(UserBinder binder, BinderRepository repository, Context context, ResultCallback callback) {
        this.binder = binder;
        this.repository = repository;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onCompleted(List<SessionRoster> rosters) {
        SessionRoster self = MeetUtil.findHost(rosters);
        Log.d("MEPClientInternal", "fetchWaitingRoomUsers() onComplete, myRoster={}, waitingStatus={}", self, self != null ? self.getWaitingStatus() : null);
        // The name and email come from the organization held by the profile interactor. They fill
        // the join data and, when there is no roster entry, the new member entry.
        String userName = MyProfileInteractorImpl.getInstance().getOrganization().getName();
        String userEmail = MyProfileInteractorImpl.getInstance().getOrganization().getEmail();
        JoinMeetingData joinRequest = new JoinMeetingData(binder.getSessionKey());
        joinRequest.setEmail(userEmail);
        joinRequest.setName(userName);

        // With no roster entry the user joins as a member first. The member callback releases the
        // repository, so it is not released here.
        if (self == null) {
            CreateWaitingRoomUserCallback cb = new CreateWaitingRoomUserCallback(this, joinRequest);
            repository.addBinderMember(binder.getBinderId(), userName, userEmail, cb);
        } else if (self.getWaitingStatus() == WaitingStatus.pending) {
            MepClientInternal.hideLoading();
            repository.release();
            // Only an Activity is used as the start context. Any other context falls back to the
            // application context.
            if (context instanceof Activity) {
                WaitingRoomActivity.start(context, joinRequest, binder);
            } else {
                WaitingRoomActivity.start(AppRegistry.appContext, joinRequest, binder);
            }
        } else if (self.getWaitingStatus() == WaitingStatus.blocked) {
            Log.e("MEPClientInternal", "Remove by host");
            repository.release();
            if (callback != null) {
                callback.onError(11020, "Removed by host");
            }
        } else if (self.getWaitingStatus() == WaitingStatus.approved) {
            repository.release();
            if (callback != null) {
                callback.onCompleted(binder);
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("MEPClientInternal", "fetchWaitingRoomUsers() onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
        repository.release();
        if (callback != null) {
            callback.onError(errorCode, errorMsg);
        }
    }
}
