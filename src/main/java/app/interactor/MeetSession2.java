package app.interactor;

import java.util.List;
import java.util.Map;

import app.lifecycle.MessageSender;
import app.client.SdkClient;
import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Document2;
import app.model2.SessionRoster;
import app.model2.UserBinder;
import app.meet.MeetParticipant;
import com.belrazo.meetsdk.MeetShare;

/**
 * Contract for a running meet session.
 */
public interface MeetSession2 {

    String getMeetId();
    String getSessionId();
    String getTitle();
    String getPasscode();

    int getParticipantCount();

    Board getSettings();
    UserBinder getBinder();
    BinderPage getLocalUser();
    MeetParticipant getSelf();
    MeetParticipant getLocalParticipant();
    BinderPage getOwner();
    List<Document2> getInvitees();
    List<BaseObject> getMembers();
    List<MeetParticipant> getParticipants();

    boolean isConnected();
    boolean isAudioOn();
    boolean isAudioMuted();
    boolean isVideoOn();
    boolean isScreenSharing();
    boolean isLive();
    boolean isRecording();
    boolean isChatEnabled();
    boolean isLocked();
    boolean isHost();
    boolean isScheduled();
    boolean isPrivate();
    boolean isSessionActive();

    void setTitleAndId(String title, String meetId);

    /**
     * Join the meeting.
     */
    void join(SdkClient client, MeetCallbacks meetCallbacks, ParticipantEventListener eventListener);

    void disconnect();

    void leave(Callback<Void> listener);

    /**
     * This takes no callback, so the caller gets no result. setParticipantMuted reports its result
     * through its listener.
     */
    void setAudioMuted(boolean mute);

    void setParticipantMuted(MeetParticipant participant, Callback<Boolean> listener);

    /**
     * Request for mute all participants.
     */
    void requestMuteAll(Callback<Boolean> listener);

    void setVideoState(boolean videoOn, Callback<Boolean> listener);

    /**
     * Start recording.
     */
    void startRecording(Callback<Void> listener);

    /**
     * Stop recording.
     */
    void stopRecording(Callback<Void> listener);

    /**
     * End the meeting.
     */
    void endMeeting(Callback<Void> listener);

    /**
     * startTime is an int and endTime is a long, so the two bounds are passed with different
     * widths.
     */
    void updateSchedule(String meetId, int startTime, long endTime, Callback<Void> callback);

    void renameMeet(String newName, Callback<Void> callback);

    /**
     * Settings changes go in as five parallel string lists plus a map from string to string lists.
     * The passcode travels in the same call.
     */
    void updateSettings(List<String> enable, List<String> disable, List<String> editable,
                        List<String> hostOnly, List<String> hostEditable, Map<String, List<String>> roles,
                        String passcode, Callback<Void> callback);

    /**
     * duration is a String here, and the listener receives the result as a String.
     */
    void scheduleMeet(String title, String accessCode, String description, String duration, Callback<String> listener);

    public MeetParticipant getHostParticipant();

    /**
     * Looks up by string user id. getParticipantById instead takes the numeric sdk user id as a
     * long.
     */
    public MeetParticipant getParticipantByUserId(String userId);

    MeetParticipant getParticipantById(long sdkUserId);

    /**
     * Like the other fetch methods here, this delivers its value through the callback. The get and
     * is methods return theirs directly.
     */
    public void fetchPasscode(Callback<String> listener);

    public void fetchLockState(Callback<Boolean> listener);

    public void fetchHostStatus(Callback<Boolean> listener);

    public void fetchMembers(Callback<List<BaseObject>> callback);

    public BinderPage getMemberById(String userId);

    /**
     * Invite members into this meeting
     */
    public void inviteMembers(List<Document2> members, Callback<Void> listener);

    /**
     * Change the member's role
     */
    public void changeRole(SessionRoster roster, Callback<Void> listener);

    /**
     * Remove participant
     */
    public void removeParticipant(MeetParticipant participant, Callback<Boolean> callback);

    /**
     * The listener receives a String result for the sent message.
     */
    public void sendMessage(MessageSender.MessageInput input, Callback<String> messageListener);

    void addCommentListener(CommentEvents listener);

    /**
     * Listener for member events.
     */
    public interface MembersListener {
        void onMemberAdded(Document2 member);

        void onMemberRemoved(Document2 member);

        void onMembersInvited(List<BinderPage> members);

        void onMemberUpdated(Document2 member);

        void onMemberRoleChanged(Document2 member);

        void onMembersRemoved(List<BinderPage> members);
    }

    public void addListener(MembersListener listener);

    public void removeListener(MembersListener listener);

    /**
     * Handed to ChatListener.onMessage so the listener can answer each message with a boolean.
     */
    public interface BooleanCallback {
        void onResult(boolean result);
    }

    /**
     * Listener for chat events.
     */
    public interface ChatListener {
        public void onMessage(String message, BooleanCallback callback);
    }

    public void addChatListener(ChatListener listener);

    /**
     * Listener for share events.
     */
    public interface ShareListener {
        public void onShareStarted(MeetShare.ShareInfo info);
        public void onShareStopped(MeetShare.ShareInfo info);
    }

    public void addShareListener(ShareListener listener);

    /**
     * Listener for participant events.
     */
    public interface ParticipantEventListener {
        public void onRecordingStarted();

        public void onRecordingStopped();

        public void onParticipantJoined(MeetParticipant participant);

        public void onParticipantLeft(MeetParticipant participant);

        public void onParticipantUpdated(MeetParticipant participant);
    }

    /**
     * Listener for meeting events.
     */
    public interface MeetCallbacks {
        public void onConnected();

        public void onDisconnected();

        public void onReconnecting();

        public void onFailed();

        public void onJoined();

        public void onEnded();

        /**
         * duration is a long; this interface fixes no unit for it.
         */
        public void onDurationChanged(long duration);

        public void onLocked();

        /**
         * state is a plain int, and no constants for it are defined in this interface.
         */
        public void onStateChanged(int state);

        public void onMessageReceived(String message);
    }
}
