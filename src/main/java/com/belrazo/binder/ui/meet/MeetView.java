/*
 * Presenter contract for the meeting screen, typed as a Presenter that drives a MeetControlsView
 * and takes Void data. Its default methods map the generic presenter lifecycle onto meeting names:
 * initialize calls onCreate, attachView calls onViewCreate, setCallback calls initialize, and
 * release calls cleanup. The abstract methods cover session, audio, video, recording, sharing,
 * chat and invite operations and meeting state queries. Stopping the session, co-browse, audio and
 * screen share report back through a MeetCallback instead of returning a value.
 */
package com.belrazo.binder.ui.meet;

import android.net.Uri;

import com.belrazo.meetsdk.MeetCallback;

import java.util.List;

import app.mvp.Presenter;
import app.model2.Document2;
import app.model2.BoardUser;
import app.session.CallSession;
import callapi.Call;
import app.model2.SessionRoster;
import app.model2.UserBinder;
import meetstate.MeetState;

import share.ShareContent;

public interface MeetView<T> extends Presenter<MeetControlsView, Void>
{

    /**
     * The result arrives through the MeetCallback, so any code that depends on the session being
     * stopped belongs in that callback.
     */
    public abstract void stopSession(MeetCallback<Void> callback);

    public abstract UserBinder getMeetInfo();

    public abstract MeetState.AppState getAppState();

    public abstract String getBoardId();

    public abstract SessionRoster getMeetUser();

    public abstract List<BoardUser> getParticipants();

    public abstract void sendCustomMessage(Object message);

    public abstract boolean isAudioJoined();

    public abstract boolean isAudioOn();

    public abstract boolean isOtherVideoStarted();

    public abstract boolean isAudioOrVideoJoined();

    public abstract boolean canEnableVideo();

    public abstract boolean isMeetActive();

    public abstract boolean isMuted();

    public abstract boolean isRecording();

    public abstract boolean isVideoSupported();

    public abstract boolean isSpeaking();

    public abstract boolean isVideoOn();

    /**
     * Stopping co-browse and leaving audio report through MeetCallback rather than returning a result.
     */
    public abstract void stopCoBrowse(MeetCallback<Void> callback);

    public abstract void leaveAudio(MeetCallback<Void> callback);

    /**
     * Leaves the meeting's audio and clears the chat badge; leaveMeet then leaves the meeting.
     */
    public abstract void leaveAudioAndClearBadge();

    public abstract void reconnect();

    public abstract void unmuteMyself();

    @Override
    default void release() {
        // cleanup is not declared in this interface and comes from the Presenter side, so teardown
        // goes there.
        cleanup();
    }

    public abstract void requestPermissions();

    public abstract void sendFile(ShareContent.FileItem file, String displayName);

    public abstract void startShareFile(Uri uri);

    public abstract void setAudioEnabled(boolean enabled);

    public abstract void setLayout(int layout);

    public abstract void setMeetTitle(String meetTitle);

    /**
     * The boolean tells file sharing apart from other sharing.
     */
    public abstract void stopSharing(boolean fileShare);

    public abstract void sendDtmf(String value);

    /**
     * The muted flag picks whether the user joins the audio conference muted.
     */
    public abstract void joinAudioConf(boolean muted);

    public abstract void startWhiteBoard(String label);

    public abstract void openChat();

    public abstract void shareFileInfo(ShareContent.UriItem info);

    public abstract void shareUrl(String url, String content);

    public abstract void shareLink(String url, String content);

    public abstract void showLoading(); 

    public abstract void pauseSession();

    /**
     * MeetControlsView declares the same signature, so one method serves both interfaces in a
     * class that implements both.
     */
    public abstract void muteMyself();

    public abstract void switchCamera();

    public abstract void turnOffCamera();

    public abstract void inviteMembers(String content, List<Document2> members);

    /**
     * Separate from leaveAudioAndClearBadge, which only handles the audio side.
     */
    public abstract void leaveMeet();

    public abstract void connectToSession(CallSession session, Call.CallListener listener);
    
    /**
     * Recording can be started here; lockMeet locks the meeting.
     */
    public abstract void startRecording();
    public abstract void lockMeet();
    public abstract void endCall();

    /** The screen is created: the presenter starts listening (reached by initialize). */
    public abstract void onCreate(Void data);

    /** The screen's view is there (reached by attachView). */
    public abstract void onViewCreate(MeetControlsView view);

    @Override
    default void initialize(Void data) {
        // Void can only hold null, so data is always null.
        onCreate(data);
    }

    @Override
    default void attachView(MeetControlsView view) {
        // The view passed here is the one the presenter later drives.
        onViewCreate(view);
    }

    /** The call screen's name for initialize (the screen is created). */
    default void setCallback(Void data) {
        // setCallback and initialize both reach onCreate, so calling both runs onCreate twice.
        initialize(data);
    }

    /**
     * The counterpart of lockMeet.
     */
    public abstract void unlockMeet();

    public abstract void shareAgentFiles(app.model2.Agent agent, model.AgentFile agentFile);

    /**
     * Like stopCoBrowse, it reports completion through the MeetCallback.
     */
    public abstract void stopScreenShare(MeetCallback<Void> callback);

    public abstract void muteAll();

    public abstract void startSharing();

    public abstract void resumeSession();

    public abstract void stopCoBrowseSession();
}
