/*
 * Commands a presenter sends to the meeting screen: showing and hiding panels, dialogs and
 * prompts, roster changes, audio, video, recording and sharing state, chat counts, and error
 * reports. Because it extends BaseView and UiCallbacks.Listener, an implementation must also
 * provide those members. Every method returns void. Error reports mostly take the same errorCode
 * and message pair that Callback.onError receives, so a failure can be handed straight through.
 */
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

public interface MeetControlsView extends BaseView, UiCallbacks.Listener
{
    /**
     * A checked exception carrying only a message; setChatBadge is the one member here that
     * declares it.
     */
    public class ChatBadgeException extends Exception
    {
        public ChatBadgeException(String message)
        {
            super(message);
        }
    }


    /**
     * A List overload is declared further down, so a call with a bare null argument is ambiguous
     * and needs a cast to compile.
     */
    public abstract void addParticipant(SessionRoster roster);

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

    /**
     * Takes a MeetError, while onUserMuted and onUserSpeaking take a MeetEvent.
     */
    public abstract void onUserLeft(MeetError error);

    public abstract void onUserMuted(MeetEvent event);

    public abstract void onUserSpeaking(MeetEvent event);

    public abstract void refreshControls();

    public abstract void removeParticipant(SessionRoster roster);

    public abstract void setAudioVideoState(boolean audioConnected, boolean videoEnabled);

    /**
     * Callers must handle ChatBadgeException; updateChatBadge takes the same argument without
     * declaring it.
     */
    public abstract void setChatBadge(int count)
        throws ChatBadgeException;

    public abstract void updateChatBadge(int count);

    public abstract void setChatEnabled(boolean enabled);

    /**
     * Three booleans in a row: the order is visible, then force, then menu, and swapping them
     * still compiles.
     */
    public abstract void setControlsVisible(boolean visible, boolean force, boolean menu);

    public abstract void setHandRaised(boolean raised);

    public abstract void setHostName(String hostName);

    public abstract void setLocked(boolean locked);

    public abstract void setMeetName(String meetName);

    public abstract void setOrgId(String orgId);

    /**
     * The boolean comes before the bounds; updateVideoLayout takes the same RectF type but puts
     * its boolean last.
     */
    public abstract void setPreviewBounds(boolean flag, RectF rectf);
    
    public abstract void setVideoEnabled(boolean enabled);

    public abstract void setRaiseHandEnabled(boolean enabled);

    /**
     * Takes the SDK's RecordingState rather than a boolean, unlike showRecordingIndicator and
     * hideRecordingIndicator, which take nothing.
     */
    public abstract void setRecordingState(MeetSession.RecordingState state);

    public abstract void setScreenShareEnabled(boolean enabled);

    public abstract void setSpeakerOn(boolean on);

    public abstract void setStatusText(String text);

    /**
     * A third count setter beside setChatBadge and updateChatBadge; like updateChatBadge it
     * declares no exception.
     */
    public abstract void setUnreadCount(int count);

    public abstract void showAudioError(MeetError error);

    public abstract void showChatBadge(); 

    public abstract void showEndMeetDialog();

    /**
     * Takes the same errorCode and message pair as showJoinError, showRecordingError,
     * showRecordingStopped and showInviteError.
     */
    public abstract void showErrorCode(int errorCode, String message);

    /**
     * MeetView declares the same signature, so one method in a class implementing both interfaces
     * satisfies each.
     */
    public abstract void muteMyself();

    public abstract void showAvatar(String avatarUrl, String initials);

    public abstract void showJoinError(int errorCode, String message);

    public abstract void showLeaveDialog();

    public abstract void showLoadingOverlay();

    public abstract void showMeetHeader();

    /**
     * The text comes with PresenceInteractor presence data.
     */
    public abstract void showMessage(String text, PresenceInteractor.PresenceData presence);

    public abstract void showMuteAllDialog();
    
    public abstract void showMicControl();

    public abstract void showNotesPanel();

    public abstract void showParticipantsPanel();

    /**
     * Receives a CallState.
     */
    public abstract void showPermissionDialog(CallState state);

    public abstract void showRaiseHandPrompt();

    public abstract void showRecordingError(int errorCode, String message);

    public abstract void showRecordingIndicator();

    public abstract void showRoster();

    public abstract void showScreenShareStarted();

    public abstract void showScreenShareStopped();

    public abstract void showSettingsPanel();

    public abstract void showRecordingStopped(int errorCode, String message);

    public abstract void showStartAudioPrompt();

    public abstract void showWarning();

    public abstract void showCameraPrompt();

    /**
     * Receives the binder and the folder the meeting was saved into.
     */
    public abstract void onMeetSaved(UserBinder binder, Folder folder);

    /**
     * The boolean is the last argument, after the bounds and the layout.
     */
    public abstract void updateVideoLayout(RectF rectf, VideoLayout videolayout, boolean flag);

    // What LiveMeetPresenter also tells the meeting screen.

    public abstract void addParticipant(List<SessionRoster> rosters);

    public abstract void showToast(String message);

    /** The meeting's files are being saved to a binder; onMeetSaved or onSaveFailed follows. */
    public abstract void showSaving();

    public abstract void onSaveFailed();

    /** What was shared in the meeting stopped. */
    public abstract void onShareStopped();

    public abstract void setAudioConnected(boolean connected);

    /**
     * Takes a boxed Boolean, so callers may pass null; an implementation that unboxes it would
     * then throw NullPointerException.
     */
    public abstract void setChatInCall(Boolean enabled);

    public abstract void showReconnecting();

    public abstract void showInviteError(int errorCode, String message);

    public abstract void onInviteSent();

    /** The roster's "Call using VoIP" (event 4097): join the meeting's audio. */
    public abstract void callUsingVoip();

    /** The binder to save the meeting's files to could not be loaded. */
    public abstract void showBinderLoadFailed();

    /**
     * Unlike onShareStarted, this carries an int sharing type.
     */
    public abstract void onSharingStarted(int type);

    public abstract void onShareStarted();

    public abstract void onShareUpdated();

    public abstract void onSharePaused();

    public abstract void onShareResumed();

    /**
     * The failure arrives as a MeetError, not as a code and message pair.
     */
    public abstract void onShareFailed(MeetError error);

    public abstract void onPresenterChanged();

    public abstract void onMeetEnded();

    /**
     * Takes a title and content, while showNotesPanel takes nothing.
     */
    public abstract void showNotesPanelForInfo(String title, String content);
}
