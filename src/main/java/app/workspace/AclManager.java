package app.workspace;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import app.interactor.MyProfileInteractor;
import app.interactor.ResultCallback;
import app.model2.ChatConfig;
import app.model2.Group2;
import app.model2.GuestRole;

/**
 * 该类判断是否有相应的权限.
 */
public final class AclManager {
    private static final String TAG = "ACLManager";

    private final GroupManager userSession;
    private final MyProfileInteractor settings;

    private final Set<ChangeListener> listeners = new androidx.collection.ArraySet<>();
    private final Set<ChangeListener> refreshListeners = new androidx.collection.ArraySet<>();

    private GuestRole permissions;
    private Group2 currentUser;

    /**
     * With an empty group id the group is loaded asynchronously and userListener is never
     * attached, so refresh listeners stay silent. A failed load keeps the empty group.
     */
    AclManager(@Nonnull GroupManager session, @Nonnull MyProfileInteractor settings) {
        userSession = session;

        currentUser = session.getGroup();
        if (TextUtils.isEmpty(currentUser.getId())) {
            session.loadCurrentGroup(new ResultCallback<Group2>() {
                @Override
                public void onSuccess(Group2 group2) {
                    currentUser = group2;
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });

        } else {
            currentUser.addListener(userListener);
        }

        this.settings = settings;
        ChatConfig organization = settings.getOrganization();
        permissions = settings.getUserRole();
        // Permissions start from settings. They are fetched again only when the organization or
        // its user id is missing.
        if (organization == null || TextUtils.isEmpty(organization.getUserId())) {
            refreshPermissions();
        }
        settings.addBinderCallback(settingsListener);
    }

    /**
     * Reads the session's group on every call. Checks that use currentUser instead see the
     * instance captured in the constructor or set by the async load.
     */
    @Nonnull
    private Group2 getUser() {
        return userSession.getGroup();
    }

    /** Binders may be shared with the whole org (the org's setting, read now). */
    public boolean isOrgShareEnabled() {
        return getUser().isOrgShareEnabled();
    }

    /** Meetings of this user may be recorded (the user's cap). */
    /** The signed-in user's org session these permissions are read from. */
    public GroupManager getSession() {
        return userSession;
    }

    public boolean isRecordingAllowed() {
        return app.util2.UserCapUtil.isRecordingAllowed();
    }

    /** This user may join a meeting's audio over the internet (the user's cap). */
    public boolean isVoipAllowed() {
        return app.util2.UserCapUtil.isVoipAllowed();
    }

    /** The org lets meetings use video. */
    public boolean isVideoAllowed() {
        return getUser().isMeetVideoEnabled();
    }

    /** The org lets meet requests be sent. */
    public boolean isMeetRequestAllowed() {
        return getUser().isMeetRequestEnabled();
    }

    /** Meet requests may be sent and their meetings' recording set (the user's cap). */
    public boolean isMeetRequestEditAllowed() {
        return isMeetRequestAllowed() && app.util2.UserCapUtil.isRecordingAllowed();
    }

    /** The org shows the meeting video settings (host/participant video on entry). */
    public boolean isVideoSettingsEnabled() {
        return getUser().isMeetVideoShown();
    }

    /** Files saved from a meeting may go into a new folder (the org syncs folders). */
    public boolean canCreateFolder() {
        return getUser().isFolderSyncEnabled();
    }

    /** The org offers these action types (ContentLibraryPresenter lists their templates only then). */
    public boolean canCreateApproval() {
        return getUser().isApprovalEnabled();
    }

    public boolean canCreateAcknowledge() {
        return getUser().isAcknowledgementEnabled();
    }

    public boolean canCreateFileRequest() {
        return getUser().isFileRequestEnabled();
    }

    public boolean canCreateFormRequest() {
        return getUser().isFormEnabled();
    }

    public boolean canCreateIntegration() {
        return getUser().isOtherIntegrationAppsEnabled();
    }

    public boolean canCreateTodo() {
        return getUser().isTodoShown();
    }

    public boolean canManageTeams() {
        return getUser().isTodoShown()&& permissions.canManageTeams();
    }

    public boolean canAddMembers() {
        return permissions.canAddMembers();
    }

    public boolean canManageMembers() {
        return getUser().isMeetRecordingSharingEnabled() && permissions.canManageMembers();
    }

    public boolean canShare() {
        return permissions.canShare();
    }

    public boolean canCreateBoard() {
        return permissions.canCreateBoard();
    }

    public boolean canDelete() {
        return permissions.canDelete();
    }

    public boolean canExport() {
        return permissions.canExport();
    }

    public boolean canInvite() {
        return permissions.canInvite();
    }

    public boolean canAssignTask() {
        return getUser().isCallEnabled() && getUser().isScheduleMeetingEnabled() && permissions.canAssignTask();
    }

    public boolean canView() {
        return permissions.canView();
    }

    /** The user may change the pages here (annotate them). */
    public boolean canEdit() {
        return permissions.canAnnotate();
    }

    /** A signee of a sign file may be handed to someone else. */
    public boolean canReassignSigner() {
        return permissions.canReassignSigner();
    }

    public boolean canViewSignature() {
        return permissions.canViewSignature();
    }

    public boolean canLinkMeet() {
        return getUser().isVoiceMessageEnabled() && permissions.canView();
    }

    public boolean canMoveItems() {
        return getUser().isMeetingFilesharingAllowed() && permissions.canMoveItems();
    }

    /**
     * Without a current group only the role permission counts; with one, copy-to must also be
     * enabled.
     */
    public boolean canRecordMeet() {
        if (null != currentUser) {
            if (currentUser.isCopyToEnabled()) {
                return permissions.canRecordMeet();
            }
            return false;
        } else {
            return permissions.canRecordMeet();
        }
    }

    public boolean canArchive() {
        return getUser().isMeetShareScreenShown() && permissions.canArchive();
    }

    public boolean canSetPermissions() {
        return getUser().isESignEnabled() && permissions.canSetPermissions();
    }

    public boolean canEditSettings() {
        return permissions.canEditSettings();
    }

    /**
     * Requires both the manage and the create permission.
     */
    public boolean canReadAll() {
        return permissions.canManageBoard() && permissions.canCreateBoard();
    }

    public boolean canRename() {
        return getUser().isCallEnabled() && permissions.canRename();
    }

    public boolean canComment() {
        return getUser().isAddFileShown();
    }

    public long getMaxDuration() {
        return getUser().getEffectiveContentEditableInterval();
    }

    public boolean isAutoRecordEnabled() {
        boolean autoRecord;
        // An explicit auto-recording setting wins when present; otherwise start-with-recording
        // decides.
        if (getUser().hasMeetAutoRecordingSetting()) {
            autoRecord = getUser().isMeetAutoRecordingEnabled();
            Log.d(TAG, "isAutoRecordMeetEnable enable_meet_auto_recording exist autoRecording = {}", autoRecord);
        } else {
            autoRecord = getUser().isStartWithRecording();
            Log.d(TAG, "isAutoRecordMeetEnable enable_meet_auto_recording not exist autoRecording = {}", autoRecord);
        }
        return autoRecord;
    }

    /**
     * True only when both the connection flag and auto recording are on.
     */
    public boolean canAutoRecord() {
        return isConnected() && isAutoRecordEnabled();
    }

    public boolean isConnected() {
        return getUser().isCalendarEnabled();
    }

    /** The device plays call audio on its loudspeaker now (a call started from a chat keeps it). */
    public boolean isSpeakerOn() {
        android.media.AudioManager audio = (android.media.AudioManager) core.AppContext.getContext()
                .getSystemService(android.content.Context.AUDIO_SERVICE);
        return audio != null && audio.isSpeakerphoneOn();
    }

    public boolean isEnabled() {
        return permissions.isEnabled();
    }

    /** The user's role is enabled in the org. */
    public boolean isSessionEnabled() {
        return isEnabled();
    }

    /** The org lets members invite others (member lists and chat settings check it). */
    public boolean isFeatureEnabled() {
        return getUser().isFeatureEnabled();
    }

    public boolean isConversationEnabled() {
        return getUser().isConversationEnabled();
    }

    public boolean isMeetEnabled() {
        return getUser().isMeetEnabled();
    }

    /** The user's role may call (start meets). */
    public boolean isCallAvailable() {
        return isMeetEnabled();
    }

    public boolean isInviteAllowed() {
        return canInvite();
    }

    public boolean isManageAllowed() {
        return canManageMembers();
    }

    /** Contacts may be imported from the device's address book. */
    public boolean isAddressBookEnabled() {
        return canAddContacts();
    }

    public boolean hasAddressBookPermission() {
        return permission.PermissionHelper.hasPermission(core.AppContext.getContext(), android.Manifest.permission.READ_CONTACTS);
    }

    /** The key of the signed-in session (the signed-in user's object id). */
    public String getSessionKey() {
        return app.interactor.AppSession.getInstance().getUserObjectId();
    }

    public boolean isChatEnabled() {
        return canChat();
    }

    public boolean isContactsEnabled() {
        return canAddContacts();
    }

    /** A meet opens the meet editor first (with WebRTC) instead of starting at once. */
    public boolean isMeetEditRequired() {
        return getUser().isUseWebRTC();
    }

    public boolean isMeetOptionsEnabled() {
        return isMeetEditRequired();
    }

    /** Meets start recording on their own (see isAutoRecordEnabled). */
    public boolean isAutoRecordingForced() {
        return isAutoRecordEnabled();
    }

    /** The time content stays editable, -1 for no limit (see getMaxDuration). */
    public long getDefaultTimeout() {
        return getMaxDuration();
    }

    public long getSessionTimeoutMillis() {
        return getMaxDuration();
    }

    /**
     * Both of these return true regardless of role or group.
     */
    public boolean isEnabledByDefault() {
        return true;
    }

    public boolean isAlwaysEnabled() {
        return true;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    void release() {
        listeners.clear();
        refreshListeners.clear();
        currentUser.removeListener(userListener);
        settings.removeBinderCallback(settingsListener);
    }

    public void addRefreshListener(ChangeListener listener) {
        refreshListeners.add(listener);
    }

    public void removeRefreshListener(ChangeListener listener) {
        refreshListeners.remove(listener);
    }

    /** Org admins may edit the actions of flows they do not own (org setting). */
    public boolean isAdminEditEnabled() {
        return getUser().isAdminEditEnabled();
    }

    /** A new to-do is sent from its first screen, with no assignee step (org setting). */
    public boolean isDirectCreateEnabled() {
        return getUser().isDirectCreateEnabled();
    }

    /** Org admins may assign actions to themselves (org setting). */
    public boolean isSelfAssignEnabled() {
        return getUser().isSelfAssignEnabled();
    }

    public boolean canSignDocs() {
        return getUser().isContentLibraryEnabled();
    }

    public boolean canEditMeta() {
        return currentUser.isIdleAlertEnabled();
    }

    public boolean canEditTask() {
        return getUser().isApprovalEnabled() && permissions.canEditTask();
    }

    public boolean canBeMember() {
        return permissions.canBeMember();
    }

    public boolean canMove() {
        return getUser().isMeetRequestEnabled() && permissions.canMove();
    }

    public boolean canUnfollow() {
        return permissions.canUnfollow();
    }

    public boolean canAdmin() {
        return permissions.canAdmin();
    }

    public boolean canViewTeams() {
        return getUser().isMeetLinkShown();
    }

    public boolean canAddTask() {
        return getUser().isPresenceStatusEnabled() && permissions.canAddTask();
    }

    public boolean canAddContacts() {
        return permissions.canAddContacts();
    }

    public boolean hasPendingInvites() {
        return currentUser.isEmojiButtonShown();
    }

    public boolean canCreateMeet() {
        return getUser().isRecordingMeetingsEnabled();
    }

    public boolean canPrint() {
        return permissions.canPrint();
    }

    public boolean canExportPdf() {
        return getUser().isVcfEnabled();
    }

    public boolean canSendInvite() {
        return getUser().isDocuSignEnabled() && permissions.canSendInvite();
    }

    public boolean canEditBoardSettings() {
        return permissions.canEditBoardSettings();
    }

    public boolean canUploadNotes() {
        return getUser().isAttendeeAnnotateEnabled() && permissions.canUploadNotes();
    }

    public boolean canAnnotate() {
        return permissions.canAnnotate();
    }

    public boolean canDeleteBoard() {
        return getUser().isFormEnabled() && permissions.canDeleteBoard();
    }

    public boolean canOpenWorkspace() {
        return getUser().isCallEnabled();
    }

    public boolean canManageBoard() {
        return permissions.canManageBoard();
    }

    public boolean canUseCloud() {
        return getUser().isBinderEmailAddressShown();
    }

    public boolean canFollow() {
        return permissions.canFollow();
    }

    public boolean canUseTemplates() {
        return getUser().isWeblinkUploadEnabled();
    }

    public boolean canViewReports() {
        return getUser().isESignEnabled() && permissions.canSendInvite();
    }

    public boolean canChat() {
        return currentUser.isJumioEnabled();
    }

    public boolean canUseDrive() {
        return permissions.canUseDrive();
    }

    /** Meets of this org may run on the connected Zoom account. */
    public boolean isZoomOptionsEnabled() {
        return getUser().isZoomService();
    }

    /** The meet editor offers the audio and video options (the org shows both in meets). */
    public boolean isAdvancedMeetingEnabled() {
        return getUser().isMeetAudioShown() && getUser().isMeetVideoShown();
    }

    /** Meets of this org may use video. */
    public boolean isVideoEnabled() {
        return getUser().isMeetVideoShown();
    }

    public boolean canUseCalendar() {
        return getUser().isMeetVideoShown() && permissions.canUseCalendar();
    }

    /**
     * Asynchronous. The result replaces permissions without notifying change listeners. A null
     * guest role or an error falls back to the settings' binder.
     */
    public void refreshPermissions() {
        final AclManager aclManager = this;
        if (userSession == null) {
            return;
        }


        userSession.getDefaultGroupObject(new ResultCallback<Group2>() {
            @Override
            public void onSuccess(Group2 binder) {
                permissions = binder.getGuestRole();
                if (permissions == null) {
                    aclManager.permissions = settings.getUserRole();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                aclManager.permissions = settings.getUserRole();
            }
        });
    }

    /**
     * A role change from settings replaces permissions outright and then notifies change
     * listeners.
     */
    private final MyProfileInteractor.BinderCallback settingsListener = new MyProfileInteractor.BinderCallback() {
        @Override
        public void onBinderChanged(GuestRole role) {
            AclManager.this.permissions = role;

            // Iterates a copy so a listener may add or remove listeners while being notified.
            List<ChangeListener> copy = new ArrayList<>(listeners);
            for (ChangeListener listener : copy) {
                listener.onChanged();
            }
        }
    };

    /**
     * Group updates notify only refresh listeners; permission changes notify the separate change
     * listeners.
     */
    private final Group2.GroupListener userListener = new Group2.GroupListener() {

        @Override
        public void onSubscribed() {
        }

        @Override
        public void onUpdated() {
            List<ChangeListener> copy = new ArrayList<>(refreshListeners);
            for (ChangeListener listener : copy) {
                listener.onChanged();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
        }
    };

    public interface ChangeListener {
        void onChanged();
    }

    /** A listener of permission refreshes (addRefreshListener). */
    public interface RefreshListener extends ChangeListener {
    }

    /** The organization is loaded offline (ChatConfig.isOffline). */
    public boolean isOfflineMode() {
        ChatConfig organization = settings.getOrganization();
        return organization != null && organization.isOffline();
    }

    public boolean isActive() {
        return isEnabled();
    }

    public boolean isMessagingEnabled() {
        return getUser().isChatEnabled();
    }

    public boolean isMeetingEnabled() {
        return isMeetEnabled();
    }

    public boolean isContentLibraryEnabled() {
        return getUser().isContentLibraryEnabled();
    }

    public boolean isVoiceMessageEnabled() {
        return getUser().isVoiceMessageEnabled();
    }

    /** The app serves several orgs (as MeetLinkBuilder.isMultiOrgMode). */
    public boolean isMultiOrg() {
        return meet.MeetLinkBuilder.isMultiOrgMode();
    }

    /** Drops the permissions read so far and reads them again for the session's group. */
    public void reset() {
        currentUser.removeListener(userListener);
        currentUser = userSession.getGroup();
        // As in the constructor, a group without an id gets no listener.
        if (!TextUtils.isEmpty(currentUser.getId())) {
            currentUser.addListener(userListener);
        }
        permissions = settings.getUserRole();
        refreshPermissions();
    }
}
