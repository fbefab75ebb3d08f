/*
 * Watches a binder repository while a scheduled meeting is started. Most callbacks only log
 * through BinderCallbackLogger. onFailed and onLoadFailed release the repository and pass the
 * error to the start callback. onUpToDateChanged does the actual start. If the given start params
 * ask for audio or video, it completes them from the binder, sets the binder property
 * API_MXCallFlag to true and hands off to StartAudioCallCallback; otherwise it starts a plain
 * meeting with new params and releases the repository. The fields are package-private so
 * StartAudioCallCallback can read them.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.interactor.BinderCallbackLogger;
import app.interactor.BinderRepository;
import app.model2.BoardUser;
import app.model2.UserBinder;
import session.MeetOptions;

class ScheduledMeetListener implements BinderRepository.BinderEventListener
{

    ScheduledMeetListener(MeetManager meetManager, BinderRepository binderRepository, MeetOptions.StartParams startParams, UserBinder binder,
            boolean recordEnabled, MeetManager.StartCallback callback)
    {
        this.meetManager = meetManager;
        this.binderRepository = binderRepository;
        this.startParams = startParams;
        this.binder = binder;
        this.recordEnabled = recordEnabled;
        this.callback = callback;
    }

    @Override
    public void onCleared()
    {
        BinderCallbackLogger.logUpdated(this);
    }

    @Override
    public void onDeleted()
    {
        BinderCallbackLogger.logBinderDeleted(this);
    }

    @Override
    public void onErrorReceived(int errorCode, String message)
    {
        BinderCallbackLogger.logUpToDateFailed(this, errorCode, message);
    }

    @Override
    public void onFailed(int errorCode, String message)
    {
        // Like onLoadFailed, this path reports to the start callback.
        if(binderRepository != null)
            binderRepository.release();
        if(callback != null)
            callback.onError(errorCode, message);
    }

    @Override
    public void onLoadFailed(int errorCode, String message)
    {
        Log.e("LiveMeetManager", (new StringBuilder()).append("startScheduledMeet(), meet binder load failed, error code is ").append(errorCode).append(", error message is ").append(message).toString());
        if(binderRepository != null)
            binderRepository.release();
        // Load failure, like onFailed, reaches the caller's callback.
        if(callback != null)
            callback.onError(errorCode, message);
    }

    @Override
    public void onMembersAdded(List list)
    {
        BinderCallbackLogger.logMembersCreated(this, list);
    }

    @Override
    public void onMembersRemoved(List list)
    {
        BinderCallbackLogger.logMembersDeleted(this, list);
    }

    @Override
    public void onMembersUpdated(List list)
    {
        BinderCallbackLogger.logMembersUpdated(this, list);
    }

    @Override
    public void onMemberChanged(BinderRepository.BinderMember member)
    {
        BinderCallbackLogger.logUserEnterBinder(this, member);
    }

    @Override
    public void onSessionsUpdated()
    {
        BinderCallbackLogger.logSessionsUpdated(this);
    }

    @Override
    public void onRoutingUpdated()
    {
        BinderCallbackLogger.logRoutingStatusUpdated(this);
    }

    @Override
    public void onRsvpUpdated()
    {
        BinderCallbackLogger.logRsvpUpdated(this);
    }

    @Override
    public void onStatusChanged(int status)
    {
        BinderCallbackLogger.logContentEdited(this, status);
    }

    @Override
    public void onThumbnailUpdated()
    {
        BinderCallbackLogger.logThumbnailUpdated(this);
    }

    @Override
    public void onTyping(BoardUser member, long timestamp)
    {
        BinderCallbackLogger.logMemberTyping(this, member, timestamp);
    }

    @Override
    public void onUpToDate()
    {
        BinderCallbackLogger.logUpToDate(this);
    }

    @Override
    public void onUpToDateChanged(boolean upToDate)
    {
        // The logged value is the repository's syncing flag, the same value stored below as
        // syncing.
        Log.i("LiveMeetManager", (new StringBuilder()).append("startScheduledMeet(), auto record enabled? ").append(binderRepository.isSyncing()).toString());
        // Null params, or params with both audio and video off, take the plain meeting branch;
        // audio off with video on still takes this audio-call branch.
        if(startParams != null && (startParams.audioEnabled || startParams.videoEnabled)) {
            Log.i("LiveMeetManager", "startScheduledMeet: start audio call");
            // The caller's params object is changed in place, so anything else holding it sees
            // these values.
            startParams.displayName = binder.getDisplayName();
            startParams.boardId = binder.getBoardId();
            startParams.syncing = binderRepository.isSyncing();
            startParams.recordEnabled = recordEnabled;
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("API_MXCallFlag", Boolean.TRUE.toString());
            // The repository stays open here; StartAudioCallCallback releases it once the property
            // update succeeds or fails.
            binderRepository.updateProperties(properties, new StartAudioCallCallback(this));
        } else {
            // This local shadows the startParams field; the new object keeps its default audio and
            // video settings.
            MeetOptions.StartParams startParams = new MeetOptions.StartParams();
            startParams.displayName = binder.getDisplayName();
            startParams.boardId = binder.getBoardId();
            startParams.syncing = binderRepository.isSyncing();
            startParams.recordEnabled = recordEnabled;
            meetManager.startMeet(startParams, null, callback);
            // The repository is released right after startMeet returns.
            binderRepository.release();
        }
    }
    
    final MeetManager meetManager;
    final BinderRepository binderRepository;
    final MeetOptions.StartParams startParams;
    final UserBinder binder;
    /**
     * Copied into the params in both branches of onUpToDateChanged.
     */
    final boolean recordEnabled;
    final MeetManager.StartCallback callback;
}
