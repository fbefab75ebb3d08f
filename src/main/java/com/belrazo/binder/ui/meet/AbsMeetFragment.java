/*
 * onCreate makes a main-looper handler, onCreateView inflates the fragment layout and then appends
 * meet_content to it, and onDestroyView drops pending ticks, detaches the presenter and clears
 * every view reference. onDestroy releases the tone, every queued message and the presenter. Most
 * MeetControlsView callbacks end in refreshControls, which reads recording, host and lock state
 * from the MeetManager singleton rather than from the callback's arguments. Each view access is
 * null-checked, so callbacks that arrive before inflation or after the view is gone change
 * nothing.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.util.Log;

import java.util.List;

import app.interactor.PresenceInteractor;
import app.model2.Folder;
import app.model2.SessionRoster;
import app.model2.UserBinder;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.ImageLoader;
import base.BaseFragment;
import call.CallState;
import peer.Peer;
import video.VideoLayout;

/**
 * The live meeting screen inside LiveMeetActivity: the meeting's content (meet_content, with the
 * participants in participant_container), the call texts of a one-to-one call (status, connecting,
 * elapsed time) and the meeting's dialogs. The subclass creates {@link #meetPresenter} and attaches
 * itself; this base detaches it when the view goes and releases it when the fragment goes.
 * Message 1004 on {@link #uiHandler} is the one-second tick of a connected call (onConnected).
 */
public abstract class AbsMeetFragment extends BaseFragment implements MeetControlsView {

    private static final String TAG = "AbsMeetFragment";

    /**
     * The presenter is null-checked at every use, so the dialogs' actions, the lock button and
     * refreshControls do nothing until the subclass sets it.
     */
    protected LiveMeetPresenter meetPresenter;

    /** When the call was connected (ms); 0 while it is not. */
    protected long meetStartTime;

    /**
     * The handler is bound to the main looper, so ticks and delayed finishes run on the UI thread.
     * It outlives the view, which is why onDestroyView removes only the 1004 messages.
     */
    protected Handler uiHandler;

    /** The other side of a one-to-one call. */
    protected Peer peerUser;

    /**
     * These three views come from meet_content. They are nulled both in onDestroyView and in
     * showReconnecting, so isCallViewAttached turns false in either case.
     */
    protected TextView statusView;
    protected TextView connectingText;
    protected TextView elapsedTimeView;

    private TextView meetNameView;
    private TextView hostNameView;
    private View headerView;
    private View recordingIndicator;
    private TextView chatBadgeView;
    private ImageView avatarImage;
    private TextView avatarInitials;
    /** The host's lock / unlock and end controls. */
    private TextView lockButton;
    private View endButton;

    /**
     * The generator is created on the first playRingtone and reused for later rings.
     * releaseRingtone frees it and sets it back to null, so the next ring builds a new one.
     */
    private ToneGenerator ringtone;
    /**
     * These flags hold what the presenter pushes in. Of them, only chatEnabled, locked and
     * unreadCount change what this class shows.
     */
    private boolean chatEnabled;
    private boolean handRaised;
    private boolean locked;
    private boolean videoEnabled;
    private boolean raiseHandEnabled;
    private boolean screenShareEnabled;
    private boolean audioConnected;
    private int unreadCount;
    private String orgId;

    /** The meeting ended or the user left it: the subclass closes the screen. */
    protected abstract void onEndMeet();

    /** Ends the call and the meeting for everyone (the host's choice), then closes the screen. */
    protected void endMeetInternal() {
        // The call ends before the meeting does. endMeet gets no callback, so onEndMeet runs at
        // once without waiting for the server's answer.
        if (meetPresenter != null) {
            meetPresenter.endCall();
        }
        MeetManager.getInstance().endMeet(null);
        onEndMeet();
    }

    /** The call is connected; also each 1004 tick. The call screen shows the elapsed time. */
    protected void onConnected() {
    }

    /** The call's state changed; a connected call starts counting its time. */
    protected void onConnectionStateChanged(CallState state) {
        // Only CONNECTED is handled. Other states leave the loading overlay and the texts as they
        // are.
        if (state == CallState.CONNECTED) {
            hideLoading();
            // An earlier start is kept, so a repeated CONNECTED does not restart the clock. If
            // there is none, the manager's record of when this client opened the meeting is used.
            // If that is also 0 (outside a meeting), the current time is used. Example: the
            // manager opened the meeting at 1000 ms; the first CONNECTED sets 1000 and later ones
            // keep it.
            if (meetStartTime == 0) {
                meetStartTime = MeetManager.getInstance().getMeetStartTime();
            }
            if (meetStartTime == 0) {
                meetStartTime = System.currentTimeMillis();
            }
            onConnected();
        }
    }

    protected void finishActivity() {
        Activity activity = getActivity();
        // Nothing happens once the fragment is detached (getActivity is null) or the activity is
        // already finishing, so several end paths finish it only once.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Finishes the host with that result after {@code delayMs} (the ended text stays that long). */
    protected void finishWithResult(final int resultCode, int delayMs) {
        // The activity is looked up when the runnable runs, not when it is posted. A fragment
        // detached during the delay therefore finishes nothing.
        Runnable finish = () -> {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.setResult(resultCode);
                activity.finish();
            }
        };
        // A zero or negative delay, or a missing handler, finishes at once. A posted runnable
        // carries no 1004 code, so onDestroyView keeps it, while onDestroy's
        // removeCallbacksAndMessages(null) drops it.
        if (uiHandler != null && delayMs > 0) {
            uiHandler.postDelayed(finish, delayMs);
        } else {
            finish.run();
        }
    }

    /** True while the one-to-one call texts are in the view. */
    protected boolean isCallViewAttached() {
        // Both views are null before inflateMeetViews and after onDestroyView or showReconnecting.
        // statusView is not part of this check.
        return connectingText != null && elapsedTimeView != null;
    }

    /** The ring-back tone of an outgoing call, until it is answered or ends. */
    protected void playRingtone() {
        if (ringtone == null) {
            // The tone plays on the voice-call stream at half the generator's maximum volume.
            ringtone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
        }
        ringtone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    protected void releaseRingtone() {
        if (ringtone != null) {
            // The tone is stopped before the generator is released. Setting the field to null lets
            // onDestroy call this again with no effect.
            ringtone.stopTone();
            ringtone.release();
            ringtone = null;
        }
    }

    protected View getRootView() {
        // rootView is set in onCreateView before inflateMeetViews runs. getView is only the
        // fallback, and it is still null while onCreateView is running.
        return rootView != null ? rootView : getView();
    }

    /** Puts the meeting's content (meet_content) into the screen and finds its views. */
    protected void inflateMeetViews() {
        View root = getRootView();
        // A null root, or one that is not a ViewGroup, cannot take the content. No views are found
        // and every view field stays null, which the null checks in the callbacks tolerate.
        if (!(root instanceof ViewGroup)) {
            return;
        }
        // Inflating with the root but attachToRoot false gives the content the root's layout
        // params. addView then appends it as the root's last child.
        View content = LayoutInflater.from(root.getContext()).inflate(LayoutRes.live_meet_content, (ViewGroup) root, false);
        ((ViewGroup) root).addView(content);
        statusView = content.findViewById(ViewIds2.call_status_text);
        connectingText = content.findViewById(ViewIds2.call_connecting_text);
        elapsedTimeView = content.findViewById(ViewIds2.call_elapsed_time);
        meetNameView = content.findViewById(ViewIds2.meet_title);
        hostNameView = content.findViewById(ViewIds2.meetOwnerText);
        headerView = content.findViewById(ViewIds2.header);
        recordingIndicator = content.findViewById(ViewIds2.recordIndicator);
        chatBadgeView = content.findViewById(ViewIds2.badgeText);
        avatarImage = content.findViewById(ViewIds2.avatar_image);
        avatarInitials = content.findViewById(ViewIds2.avatar);
        lockButton = content.findViewById(ViewIds2.meet_lock_button);
        endButton = content.findViewById(ViewIds2.meet_end_button);
        // The click toggles from the locked flag that refreshControls last stored, not from a
        // fresh read. The refresh that follows re-reads isMeetLocked from MeetManager and resets
        // both the flag and the label.
        lockButton.setOnClickListener(v -> {
            if (meetPresenter == null) {
                return;
            }
            if (locked) {
                meetPresenter.unlockMeet();
            } else {
                meetPresenter.lockMeet();
            }
            refreshControls();
        });
        // Leave is offered to everyone, while refreshControls shows the lock and end buttons only
        // to the host.
        content.findViewById(ViewIds2.meet_leave_button).setOnClickListener(v -> showLeaveDialog());
        endButton.setOnClickListener(v -> showEndMeetDialog());
    }

    private void setVisible(View view, boolean visible) {
        // Null views are ignored. Hidden views use GONE, so they give up their space in the
        // layout.
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only message 1004 is consumed. Returning false for any other message lets the Handler
        // pass it on to handleMessage. Nothing in this class posts 1004; it is consumed here and
        // removed in onDestroyView.
        uiHandler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 1004) {
                onConnected();
                return true;
            }
            return false;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before inflateMeetViews, which finds the root through
        // getRootView.
        rootView = inflater.inflate(LayoutRes.meetFragment, container, false);
        inflateMeetViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (uiHandler != null) {
            // Pending ticks would call onConnected after its views are gone, so they are dropped
            // along with the view. Other posted work, such as a delayed finish, stays until
            // onDestroy.
            uiHandler.removeMessages(1004);
        }
        if (meetPresenter != null) {
            // The presenter is detached here but released only in onDestroy, so one presenter
            // spans every view the fragment creates.
            meetPresenter.detachView();
        }
        // Clearing these references turns later presenter callbacks into no-ops through the null
        // checks, and lets the detached views be collected while the fragment lives on.
        statusView = null;
        connectingText = null;
        elapsedTimeView = null;
        meetNameView = null;
        hostNameView = null;
        headerView = null;
        recordingIndicator = null;
        chatBadgeView = null;
        avatarImage = null;
        avatarInitials = null;
        lockButton = null;
        endButton = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The tone generator is freed first. Every queued message and runnable, including delayed
        // finishWithResult runs, is dropped before the presenter is released.
        releaseRingtone();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (meetPresenter != null) {
            meetPresenter.release();
        }
        super.onDestroy();
    }

    // MeetControlsView

    @Override
    public void addParticipant(SessionRoster roster) {
        // Roster changes edit no list here; they only re-read host, lock and recording state from
        // MeetManager.
        refreshControls();
    }

    @Override
    public void addParticipant(List<SessionRoster> rosters) {
        refreshControls();
    }

    @Override
    public void removeParticipant(SessionRoster roster) {
        refreshControls();
    }

    @Override
    public void clearChat() {
        // The count is reset first, so a later showChatBadge finds 0 and stays hidden.
        unreadCount = 0;
        hideChatBadge();
    }

    @Override
    public void closeMeetUi() {
        onEndMeet();
    }

    @Override
    public void onMeetEnded() {
        // The start is cleared, so a later CONNECTED starts a new clock in
        // onConnectionStateChanged.
        meetStartTime = 0;
        onEndMeet();
    }

    @Override
    public void onUserLeft(MeetError error) {
        // A null error is a plain leave: no message is shown, and the screen still closes.
        if (error != null) {
            showErrorCode(error.getErrorCode(), error.getMessage());
        }
        onEndMeet();
    }

    @Override
    public void onShareStopped() {
        showScreenShareStopped();
    }

    @Override
    public void onUserMuted(MeetEvent event) {
        refreshControls();
    }

    @Override
    public void onUserSpeaking(MeetEvent event) {
        refreshControls();
    }

    @Override
    public void refreshControls() {
        // Without a presenter nothing is refreshed, not even the recording indicator, so calls
        // made before the subclass attaches leave the initial layout.
        if (meetPresenter == null) {
            return;
        }
        // The indicator shows only in the Recording state; any other state hides it.
        setVisible(recordingIndicator, MeetManager.getInstance().getRecordingState() == MeetSession.RecordingState.Recording);
        // The stored chat flag is applied again, which hides the badge whenever chat is off.
        setChatEnabled(chatEnabled);
        SessionRoster me = MeetManager.getInstance().getMyRoster();
        // Outside a meeting there is no roster for this user, so host stays false and the lock and
        // end buttons are hidden.
        boolean host = me != null && me.isHost();
        // A missing live session counts as unlocked. The flag then picks the label: locked shows
        // unlock_meet, unlocked shows lock_meet.
        setLocked(MeetManager.getCurrentMeeting() != null && MeetManager.getCurrentMeeting().isMeetLocked());
        if (lockButton != null) {
            lockButton.setText(locked ? StringRes.unlock_meet : StringRes.lock_meet);
        }
        setVisible(lockButton, host);
        setVisible(endButton, host);
    }

    @Override
    public void hideAudioError() {
        // A null status hides statusView (see setStatusText).
        setStatusText(null);
    }

    @Override
    public void showAudioError(MeetError error) {
        if (error != null) {
            showToast(error.getMessage());
        }
    }

    @Override
    public void setAudioConnected(boolean connected) {
        // refreshControls reads none of these audio and video flags; the refresh only re-reads
        // MeetManager's state.
        audioConnected = connected;
        refreshControls();
    }

    @Override
    public void setAudioVideoState(boolean audioConnected, boolean videoEnabled) {
        this.audioConnected = audioConnected;
        this.videoEnabled = videoEnabled;
        refreshControls();
    }

    @Override
    public void hideCameraPrompt() {
    }

    @Override
    public void showCameraPrompt() {
        MXAlertDialog.showAlert(getContext(), getString(StringRes.cameraPermissionTitle),
                getString(StringRes.cameraPermissionMessage), StringRes.ok, null);
    }

    @Override
    public void hideChatBadge() {
        setVisible(chatBadgeView, false);
    }

    @Override
    public void showChatBadge() {
        // The badge is shown only for a positive count. A count of 0 leaves it as it is, and the
        // callers that reset the count hide it.
        if (chatBadgeView != null && unreadCount > 0) {
            chatBadgeView.setText(String.valueOf(unreadCount));
            chatBadgeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setChatBadge(int count) throws ChatBadgeException {
        // A negative count is rejected. 0 hides the badge, and a positive count shows its number;
        // for example, 3 shows "3".
        if (count < 0) {
            throw new ChatBadgeException("unread count " + count);
        }
        updateChatBadge(count);
    }

    @Override
    public void updateChatBadge(int count) {
        // The count is stored even when the badge is hidden, so a later showChatBadge can show it.
        unreadCount = count;
        if (count > 0) {
            showChatBadge();
        } else {
            hideChatBadge();
        }
    }

    @Override
    public void setUnreadCount(int count) {
        updateChatBadge(count);
    }

    @Override
    public void setChatEnabled(boolean enabled) {
        // Turning chat off hides the badge but keeps unreadCount. Turning it on shows nothing
        // until the next count update.
        chatEnabled = enabled;
        if (!enabled) {
            hideChatBadge();
        }
    }

    @Override
    public void setChatInCall(Boolean enabled) {
        // A null Boolean counts as false.
        setChatEnabled(Boolean.TRUE.equals(enabled));
    }

    @Override
    public void hideInviteDialog() {
        hideLoading();
    }

    @Override
    public void muteMyself() {
        if (meetPresenter != null) {
            meetPresenter.muteMyself();
        }
    }

    @Override
    public void onInviteSent() {
        showToast(getString(StringRes.invite_sent));
    }

    @Override
    public void showInviteError(int errorCode, String message) {
        // A null or empty message is replaced by the generic invite error text; errorCode is not
        // shown.
        showToast(TextUtils.isEmpty(message) ? getString(StringRes.invite_error_message) : message);
    }

    @Override
    public void hideLeaveDialog() {
    }

    @Override
    public void showLeaveDialog() {
        MXAlertDialog.showAlert(getContext(), getString(StringRes.leave_meet_title), getString(StringRes.leave_meet_message),
                StringRes.leave, StringRes.cancel, new MXAlertDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // The audio is left and the badge cleared before the meeting is left.
                        // onEndMeet runs even without a presenter.
                        if (meetPresenter != null) {
                            meetPresenter.leaveAudioAndClearBadge();
                            meetPresenter.leaveMeet();
                        }
                        onEndMeet();
                    }
                });
    }

    @Override
    public void showEndMeetDialog() {
        // This dialog uses the leave title and message but an OK button. OK ends the meeting for
        // everyone through endMeetInternal.
        MXAlertDialog.showAlert(getContext(), getString(StringRes.leave_meet_title), getString(StringRes.leave_meet_message),
                StringRes.ok, StringRes.cancel, new MXAlertDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        endMeetInternal();
                    }
                });
    }

    @Override
    public void showMuteAllDialog() {
        // The dialog has no title. OK mutes everyone through the presenter, and cancel does
        // nothing.
        MXAlertDialog.showAlert(getContext(), null, getString(StringRes.mute_all), StringRes.ok, StringRes.cancel,
                new MXAlertDialog.OnButtonClickListener() {
                    @Override
                    public void onPositiveClick() {
                        if (meetPresenter != null) {
                            meetPresenter.muteAll();
                        }
                    }
                });
    }

    @Override
    public void hideMeetHeader() {
        setVisible(headerView, false);
    }

    @Override
    public void showMeetHeader() {
        setVisible(headerView, true);
    }

    @Override
    public void hideRecordingIndicator() {
        setVisible(recordingIndicator, false);
    }

    @Override
    public void showRecordingIndicator() {
        setVisible(recordingIndicator, true);
    }

    @Override
    public void setRecordingState(MeetSession.RecordingState state) {
        if (state == MeetSession.RecordingState.Recording) {
            showRecordingIndicator();
        } else {
            hideRecordingIndicator();
        }
    }

    @Override
    public void showRecordingError(int errorCode, String message) {
        showErrorCode(errorCode, message);
    }

    @Override
    public void showRecordingStopped(int errorCode, String message) {
        hideRecordingIndicator();
        // The indicator is always hidden; the toast appears only for a non-empty message.
        if (!TextUtils.isEmpty(message)) {
            showToast(message);
        }
    }

    @Override
    public void hideRaiseHandPrompt() {
    }

    @Override
    public void showRaiseHandPrompt() {
        // The prompt is recorded as a raised hand, which stores the flag and refreshes.
        setHandRaised(true);
    }

    @Override
    public void setHandRaised(boolean raised) {
        handRaised = raised;
        refreshControls();
    }

    @Override
    public void setRaiseHandEnabled(boolean enabled) {
        raiseHandEnabled = enabled;
    }

    @Override
    public void hideRoster() {
        View container = findView(ViewIds2.participant_container);
        setVisible(container, false);
    }

    @Override
    public void showRoster() {
        View container = findView(ViewIds2.participant_container);
        setVisible(container, true);
    }

    @Override
    public void showParticipantsPanel() {
        showRoster();
    }

    @Override
    public void hideStartAudioPrompt() {
    }

    @Override
    public void showStartAudioPrompt() {
        // Co-browsing is stopped only while the presenter reports that the audio is not joined.
        // With no presenter nothing happens.
        if (meetPresenter != null && !meetPresenter.isAudioJoined()) {
            meetPresenter.stopCoBrowse(null);
        }
    }

    @Override
    public void hideMicControl() {
    }

    @Override
    public void showMicControl() {
        refreshControls();
    }

    @Override
    public void setControlsVisible(boolean visible, boolean force, boolean menu) {
        // Only the header's visibility follows visible.
        setVisible(headerView, visible);
    }

    @Override
    public void setHostName(String hostName) {
        if (hostNameView != null) {
            hostNameView.setText(hostName);
        }
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void setMeetName(String meetName) {
        if (meetNameView != null) {
            meetNameView.setText(meetName);
        }
    }

    @Override
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    @Override
    public void setPreviewBounds(boolean flag, RectF rectf) {
    }

    @Override
    public void updateVideoLayout(RectF rectf, VideoLayout videolayout, boolean flag) {
    }

    @Override
    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    @Override
    public void setScreenShareEnabled(boolean enabled) {
        screenShareEnabled = enabled;
    }

    @Override
    public void setSpeakerOn(boolean on) {
        // Without a context (the fragment is detached) the speaker setting is skipped.
        AudioManager am = getContext() != null ? (AudioManager) getContext().getSystemService(android.content.Context.AUDIO_SERVICE) : null;
        if (am != null) {
            am.setSpeakerphoneOn(on);
        }
    }

    @Override
    public void setStatusText(String text) {
        if (statusView != null) {
            // Null or empty text hides the view; any other text shows it.
            statusView.setText(text);
            setVisible(statusView, !TextUtils.isEmpty(text));
        }
    }

    @Override
    public void showErrorCode(int errorCode, String message) {
        // The {} placeholders in the log message take the code and the message, in that order.
        Log.w(TAG, "showErrorCode: code={}, msg={}", errorCode, message);
        showError(errorCode, message);
    }

    @Override
    public void showJoinError(int errorCode, String message) {
        showErrorCode(errorCode, message);
    }

    @Override
    public void callUsingVoip() {
        // event 4097 is the roster's "Call using VoIP" (ParticipantFragment MENU_ID_CALL_USING_VOIP): join the audio
        if (meetPresenter != null) {
            meetPresenter.joinAudioConf(false);
        }
    }

    @Override
    public void showWarning() {
        MXAlertDialog.showAlert(getContext(), getString(StringRes.recording_locked), null);
    }

    /** The other side's avatar: its picture, else its initials (the presenter passes those two). */
    @Override
    public void showAvatar(String avatarUrl, String initials) {
        // A picture wins over initials. With a non-empty URL the image is loaded and the initials
        // are hidden. Without one the image is GONE, and the initials show if they are non-empty.
        // Example: an empty URL with "AB" shows AB.
        boolean hasPicture = !TextUtils.isEmpty(avatarUrl);
        if (avatarImage != null) {
            avatarImage.setVisibility(hasPicture ? View.VISIBLE : View.GONE);
            if (hasPicture) {
                ImageLoader.loadImageWithDefault(avatarImage, avatarUrl);
            }
        }
        if (avatarInitials != null) {
            avatarInitials.setText(initials);
            setVisible(avatarInitials, !hasPicture && !TextUtils.isEmpty(initials));
        }
    }

    @Override
    public void showLoadingOverlay() {
        showLoading();
    }

    @Override
    public void showMessage(String text, PresenceInteractor.PresenceData presence) {
        // With a presence message the status reads "text: message", for example "Busy: away";
        // otherwise it is just the text.
        String message = presence != null && !TextUtils.isEmpty(presence.message) ? text + ": " + presence.message : text;
        setStatusText(message);
    }

    @Override
    public void showToast(String message) {
        // The toast is skipped when the fragment is detached or the message is empty.
        if (getContext() != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showNotesPanel() {
        refreshControls();
    }

    @Override
    public void showNotesPanelForInfo(String title, String content) {
        MXAlertDialog.showAlert(getContext(), title, content, StringRes.ok, null);
    }

    @Override
    public void showSettingsPanel() {
        refreshControls();
    }

    @Override
    public void showPermissionDialog(CallState state) {
        // No dialog is shown. The state is handled as a connection change, so CONNECTED hides the
        // loading overlay and starts the clock.
        onConnectionStateChanged(state);
    }

    @Override
    public void showReconnecting() {
        // meet_content is taken out of its parent and the call-text references are cleared, so
        // isCallViewAttached turns false. The header, badge and button fields still hold their
        // views, and inflateMeetViews is not called again here.
        View content = findView(ViewIds2.meet_content);
        if (content != null && content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        statusView = null;
        connectingText = null;
        elapsedTimeView = null;
        showLoading();
    }

    @Override
    public void showScreenShareStarted() {
        refreshControls();
    }

    @Override
    public void showScreenShareStopped() {
        refreshControls();
    }

    @Override
    public void onSharingStarted(int type) {
        showScreenShareStarted();
    }

    @Override
    public void onShareStarted() {
        showScreenShareStarted();
    }

    @Override
    public void onShareUpdated() {
        refreshControls();
    }

    @Override
    public void onSharePaused() {
        refreshControls();
    }

    @Override
    public void onShareResumed() {
        refreshControls();
    }

    @Override
    public void onShareFailed(MeetError error) {
        if (error != null) {
            // A null error shows nothing.
            showErrorCode(error.getErrorCode(), error.getMessage());
        }
    }

    @Override
    public void onPresenterChanged() {
        refreshControls();
    }

    @Override
    public void showSaving() {
        showLoading();
    }

    @Override
    public void onMeetSaved(UserBinder binder, Folder folder) {
        // The loading overlay is hidden first. The toast names the binder, plus the folder when
        // there is one, for example "Plans / Notes". A null binder shows no toast.
        hideLoading();
        if (binder != null) {
            showToast(folder != null ? binder.getDisplayName() + " / " + folder.getName() : binder.getDisplayName());
        }
    }

    @Override
    public void onSaveFailed() {
        hideLoading();
        MXAlertDialog.showAlert(getContext(), getString(StringRes.save_failed_title), getString(StringRes.save_failed_message),
                StringRes.ok, null);
    }

    @Override
    public void showBinderLoadFailed() {
        // A failed binder load shows the save-failed dialog and also hides the loading overlay.
        onSaveFailed();
    }
}
