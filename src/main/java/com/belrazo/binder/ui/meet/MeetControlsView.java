package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import com.belrazo.binder.ui.meet.MeetEvent;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession;

import app.interactor.PresenceInteractor;
import app.model2.Folder;
import app.model2.SessionRoster;
import app.model2.UserBinder;
import java.util.List;
import util.UiCallbacks;

import call.CallState;

import video.VideoLayout;

import app.mvp.BaseView;

/**
 * UI contract for meeting controls, driven by MeetView. It also receives UiCallbacks.Listener
 * events.
 */
public interface MeetControlsView extends BaseView, UiCallbacks.Listener
{
    /**
     * Checked exception declared only by setChatBadge.
     */
    public class ChatBadgeException extends Exception
    {
        public ChatBadgeException(String s)
        {
            super(s);
        }
    }


    public abstract void addParticipant(SessionRoster meetuser);

    public abstract void clearChat();

    public abstract void closeMeetUi();

    public abstract void hideAudioError();

    public abstract void hideCameraPrompt();

    public abstract void hideChatBadge();

    public abstract void hideInviteDialog();

    public abstract void hideLeaveDialog(); 

    public abstract void hideMeetHeader();

    public abstract void hideRecordingIndicator();

    public abstract void hideRaiseHandPrompt();

    public abstract void hideRoster();

    public abstract void hideStartAudioPrompt();

    public abstract void hideMicControl();

    public abstract void onUserLeft(MeetError error);

    public abstract void onUserMuted(MeetEvent meetevent);

    public abstract void onUserSpeaking(MeetEvent meetevent);

    public abstract void refreshControls();

    public abstract void removeParticipant(SessionRoster meetuser);

    /**
     * The two unnamed flags go by position; keep the argument order in step with implementations.
     */
    public abstract void setAudioVideoState(boolean flag, boolean flag1);

    /**
     * Callers must handle ChatBadgeException; setChatBadge2 takes the same argument without
     * declaring it.
     */
    public abstract void setChatBadge(int i)
        throws ChatBadgeException;

    public abstract void setChatBadge2(int i);

    public abstract void setChatEnabled(boolean flag);

    /**
     * Three positional visibility flags; their meaning is set by each implementation.
     */
    public abstract void setControlsVisible(boolean flag, boolean flag1, boolean flag2);

    public abstract void setHandRaised(boolean flag);

    public abstract void setHostName(String s);

    public abstract void setLocked(boolean flag);

    public abstract void setMeetName(String meetName);

    public abstract void setOrgId(String orgId);

    /**
     * The flag travels with the bounds rectangle; both come from the caller.
     */
    public abstract void setPreviewBounds(boolean flag, RectF rectf);
    
    public abstract void setVideoEnabled(boolean enabled);

    public abstract void setRaiseHandEnabled(boolean flag);

    public abstract void setRecordingState(MeetSession.RecordingState recordingstate);

    public abstract void setScreenShareEnabled(boolean flag);

    public abstract void setSpeakerOn(boolean flag);

    public abstract void setStatusText(String s);

    public abstract void setUnreadCount(int i);

    public abstract void showAudioError(MeetError error);

    public abstract void showChatBadge(); 

    public abstract void showEndMeetDialog();

    public abstract void showErrorCode(int i, String s);

    public abstract void showInviteDialog();

    public abstract void showInviteInfo(String meetId, String passcode);

    public abstract void showJoinError(int i, String s);

    public abstract void showLeaveDialog();

    public abstract void showLoadingOverlay();

    public abstract void showMeetHeader();

    public abstract void showMessage(String s, PresenceInteractor.PresenceData presencedata);

    public abstract void showMuteAllDialog();
    
    public abstract void showMicControl();

    public abstract void showNotesPanel();

    public abstract void showParticipantsPanel();

    /**
     * The permission prompt is keyed by a CallState value.
     */
    public abstract void showPermissionDialog(CallState callstate);

    public abstract void showRaiseHandPrompt();

    public abstract void showRecordingError(int i, String s);

    public abstract void showRecordingIndicator();

    public abstract void showRoster();

    public abstract void showScreenShareStarted();

    public abstract void showScreenShareStopped();

    public abstract void showSettingsPanel();

    public abstract void showRecordingStopped(int i, String s);

    public abstract void showStartAudioPrompt();

    public abstract void showWarning();

    public abstract void showCameraPrompt();

    public abstract void onMeetSaved(UserBinder userbinder, Folder folder);

    /**
     * Applies the video layout inside the given rectangle, along with a flag.
     */
    public abstract void updateVideoLayout(RectF rectf, VideoLayout videolayout, boolean flag);

    // What LiveMeetPresenter also tells the meeting screen.

    public abstract void addParticipant(List<SessionRoster> rosters);

    public abstract void showToast(String message);

    /** The meeting's files are being saved to a binder; onMeetSaved or onSaveFailed follows. */
    public abstract void showSaving();

    public abstract void onSaveFailed();

    /** What was shared in the meeting stopped. */
    public abstract void onUserLeft2();

    public abstract void setAudioConnected(boolean connected);

    public abstract void setChatInCall(Boolean enabled);

    public abstract void showReconnecting();

    public abstract void showInviteError(int errorCode, String message);

    public abstract void onInviteSent();

    /** The roster's "Call using VoIP" (event 4097): join the meeting's audio. */
    public abstract void showErrorDialog();

    /** The binder to save the meeting's files to could not be loaded. */
    public abstract void showBinderLoadFailed();

    public abstract void onSharingStarted(int type);

    public abstract void onShareStarted();

    public abstract void onShareUpdated();

    public abstract void onSharePaused();

    public abstract void onShareResumed();

    public abstract void onShareFailed(MeetError error);

    public abstract void onPresenterChanged();

    public abstract void onMeetEnded();

    public abstract void showNotesPanelForInfo(String title, String content);
}
