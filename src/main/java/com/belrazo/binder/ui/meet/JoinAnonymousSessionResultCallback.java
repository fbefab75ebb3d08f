/*
 * Handles the SDK's answer to an anonymous join. On completion it registers the manager with its
 * session holder, stores the returned session on the manager and gives it the manager's listener
 * and meet URL. It then either reports a wait or completes the join: a personal-room board with no
 * host among the participants gives WAITING. Otherwise the manager binds the session, the caller
 * gets the session key and a code-259 TwoValueEvent with the meet id is posted. On failure it
 * logs, then hides progress or passes the error to the caller.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;

import app.model2.Board;
import app.model2.SessionRoster;
import session.LiveSession;
import app.util2.UserCapUtil;

class JoinAnonymousSessionResultCallback implements MeetCallback<MeetSession> {

    JoinAnonymousSessionResultCallback(JoinAnonymousSessionCallback callback)
    {
        outer = callback;
    }

    @Override
    public void onCompleted(MeetSession session)
    {
        boolean hostPresent = false;
        Log.i("LiveMeetManager", "joinSessionAsAnonymousForApp successfully!");
        MeetManager.logInfo("LiveMeetManager", "joinSessionAsAnonymousForApp() onCompleted");
        outer.meetManager.sessionHolder.register(outer.meetManager);
        // The cast assumes the SDK returns a LiveSession; any other MeetSession type throws
        // ClassCastException here.
        outer.meetManager.session = (LiveSession)session;
        outer.meetManager.session.setSessionListener(outer.meetManager.sessionListener);
        outer.meetManager.session.setMeetUrl(outer.meetManager.meetUrl);
        Board board = outer.meetManager.session.getBoard();
        List<Participant> list = outer.meetManager.session.getParticipants();
        // hostPresent becomes true if any non-null participant is a host; a null list leaves it
        // false.
        if(list != null) {
            Participant participant = null;
            for(Iterator<Participant> iterator = list.iterator(); iterator.hasNext();) {
                participant = iterator.next();
                // Each non-null participant is cast to SessionRoster, so the list must hold roster
                // objects.
                if(participant != null && ((SessionRoster)participant).isHost()) {
                    hostPresent = true;
                    break;
                }
            }
        }
        // Example: a personal-room board whose participants are one guest and a null entry leaves
        // hostPresent false, so only WAITING is reported; bindSession is not called and no event
        // is posted.
        if(board != null && board.isPersonalRoom() && !hostPresent) {
            Log.i("LiveMeetManager", "joinMeetWithAccount: completed, it is personal room.");
            if(outer.callback != null) {
                outer.callback.onStatusChanged(MeetManager.JoinStatus.WAITING);
            }
        } else {
            outer.meetManager.bindSession();
            if(outer.callback != null) {
                outer.callback.onJoined(outer.meetManager.session.getSessionKey());
            }
            // Only first is set; second stays null.
            EventBusUtils.TwoValueEvent event = new EventBusUtils.TwoValueEvent(259);
            event.first = outer.meetId;
            EventBusUtils.post(event);
        }
    }

    @Override
    public void onFailed(MeetError meetevent)
    {
        Log.e("LiveMeetManager", (new StringBuilder()).append("joinSessionAsAnonymousForApp failed and error code is ").append(meetevent.getErrorCode()).append(", error message is ").append(meetevent.getMessage()).toString());
        MeetManager.logError("LiveMeetManager", "joinSessionAsAnonymousForApp() onFailed, error={}", meetevent);
        // When checkMeetUsersLimit returns true only the progress indicator is hidden, and the
        // join callback is not told of the error.
        if(UserCapUtil.checkMeetUsersLimit(outer.meetId, meetevent.getErrorCode()))
            ProgressHelper.hide();
        else if(outer.callback != null)
            outer.callback.onError(meetevent.getErrorCode(), meetevent.getMessage());
    }

    final JoinAnonymousSessionCallback outer;
}
