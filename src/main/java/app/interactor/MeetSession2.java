/*
 * Declares a running meet session: accessors for its ids, settings, pages and participants,
 * boolean state checks, and actions that report back through ResultCallback. A caller joins by
 * handing join the SDK client and two listeners. MeetCallbacks receives connection and session
 * events, and ParticipantEventListener receives recording and participant changes. Member,
 * save-files and share events are heard through listeners set separately. Accessors return values
 * directly, while the host, presenter, recording, lock, invite and page actions take a callback
 * for their result.
 */
package app.interactor;

import java.util.List;
import java.util.Map;

import app.lifecycle.StartMeetConfig;
import app.client.SdkClient;
import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Document2;
import app.model2.SessionRoster;
import app.model2.UserBinder;
import com.belrazo.meetsdk.MeetShare;
import com.belrazo.meetsdk.Participant;

/**
 * Contract for a running meet session.
 */
public interface MeetSession2 {

    String getMeetId();
    String getSessionId();
    String getMeetShareActionRoster();
    String getPasscode();

    /**
     * Recording state comes back as an int here and as a boolean from isRecording.
     */
    int getRecordingStatus();

    Board getSettings();
    UserBinder getBinder();
    BinderPage getSharingPage();
    Participant getPresenter();
    Participant getHostRoster();
    BinderPage getOwner();
    List<Document2> getInvitedFiles();
    List<BaseObject> getMembers();
    List<Participant> getParticipants();

    boolean isOtherVideoStarted();
    boolean isMeetLocked();
    boolean hasAudioParticipant();
    boolean isVideoOn();
    boolean isScreenSharing();
    boolean isLive();
    boolean isRecording();
    boolean isChatEnabled();
    boolean isLocked();
    boolean isHost();
    boolean isChatEnabledAndPageSwitched();
    boolean isPrivate();
    boolean isPresenter();

    void setTitleAndId(String title, String message);

    /**
     * Join the meeting.
     */
    void join(SdkClient sdk, MeetCallbacks meetListener, ParticipantEventListener eventListener);

    void disconnect();

    /**
     * The result arrives as a Boolean through the listener, unlike disconnect, which takes no
     * callback.
     */
    void leave(ResultCallback<Boolean> listener);

    /**
     * This takes no callback, so the caller gets no result. setPresenterTo reports its result
     * through its listener.
     */
    void notifySaveMeetFilesHandler(boolean result);

    /**
     * The outcome comes back as a Boolean in the listener, like reclaimHost and setHostTo.
     */
    void setPresenterTo(Participant participant, ResultCallback<Boolean> listener);

    /**
     * Request for mute all participants.
     */
    void requestMuteAll(ResultCallback<Boolean> listener);

    void setPresenterToMe(boolean shouldStart, ResultCallback<Boolean> listener);

    /**
     * Switches the call to a meet (UPDATE_BOARD with iscall false).
     */
    void switchToMeet(ResultCallback<Void> listener);

    /**
     * Stop recording.
     */
    void stopRecording(ResultCallback<Void> listener);

    /**
     * Unlock the meeting.
     */
    void unlockMeet(ResultCallback<Void> listener);

    /**
     * Takes the page id, an int status and a long timestamp for the video change; success or
     * failure reaches the callback.
     */
    void setVideoStatus(String pageId, int status, long timestamp, ResultCallback<Void> callback);

    void switchToPage(String pageId, ResultCallback<Void> callback);

    /**
     * Settings changes go in as five parallel string lists plus a map from string to string lists.
     */
    void updateSettings(List<String> phoneNumbers, List<String> idsOfEmailsToAdd, List<String> idsOfContactsToAdd,
                        List<String> idsOfMxIdsToAdd, List<String> teamProfileIds, Map<String, List<String>> crossOrgMxIds,
                        String idOfOrgToSelected, ResultCallback<Void> callback);

    /**
     * The listener receives the result as a String.
     */
    void scheduleMeet(String meetKey, String rosterName, String rosterEmail, String password, ResultCallback<String> listener);

    public Participant getMyRoster();

    /**
     * Looks up by a string roster key, while getParticipantById takes a numeric id.
     */
    public Participant getRosterById(String rosterKey);

    Participant getParticipantById(long participantId);

    public void reclaimHost(ResultCallback<Boolean> listener);

    public void fetchRecordingUrl(ResultCallback<String> listener);

    public void lockMeet(ResultCallback<Void> listener);

    public void retrievePages(ResultCallback<List<BaseObject>> callback);

    public BinderPage getPageById(String pageId);

    /**
     * Invite members into this meeting
     */
    public void inviteMembers(List<Document2> files, ResultCallback<Void> listener);

    /**
     * Change the member's role
     */
    public void expelUser(SessionRoster roster, ResultCallback<Void> listener);

    /**
     * Remove participant
     */
    public void setHostTo(Participant participant, ResultCallback<Boolean> callback);

    /**
     * Takes a StartMeetConfig.Options value and reports a String result to messageListener.
     */
    public void sendMessage(StartMeetConfig.Options option, ResultCallback<String> messageListener);

    /**
     * Takes a CommentEvents listener rather than one of the listener interfaces declared in this
     * interface.
     */
    void setEventListener(CommentEvents listener);

    /**
     * Listener for member events.
     */
    public interface MembersListener {
        /**
         * Single-member events carry a Document2, while the invite and bulk-removal events carry
         * BinderPage lists.
         */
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
     * A one-method reply channel: ChatListener.onMessage hands one over with each message so the
     * listener can answer true or false.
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

    public void setSaveMeetFilesListener(ChatListener listener);

    /**
     * Listener for share events.
     */
    public interface ShareListener {
        /**
         * Both events carry the SDK's MeetShare.ShareInfo for the share that started or stopped.
         */
        public void onShareStarted(MeetShare.ShareInfo info);
        public void onShareStopped(MeetShare.ShareInfo info);
    }

    public void setShareListener(ShareListener listener);

    /**
     * Listener for participant events.
     */
    public interface ParticipantEventListener {
        /**
         * Recording start and stop come through this listener, alongside participant join, leave
         * and update, not through MeetCallbacks.
         */
        public void onRecordingStarted();

        public void onRecordingStopped();

        public void onParticipantJoined(Participant participant);

        public void onParticipantLeft(Participant participant);

        public void onParticipantUpdated(Participant participant);
    }

    /**
     * Listener for meeting events.
     */
    public interface MeetCallbacks {
        /**
         * Connection events (connected, disconnected, reconnecting, failed) and session events
         * (joined, ended, locked, state, duration, messages) share this one listener.
         */
        public void onConnected();

        public void onDisconnected();

        public void onReconnecting();

        public void onFailed();

        public void onJoined();

        public void onEnded();

        public void onDurationChanged(long duration);

        public void onLocked();

        public void onStateChanged(int state);

        public void onMessageReceived(String message);
    }
}
