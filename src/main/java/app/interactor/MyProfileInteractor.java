/*
 * Contract for the signed-in user's profile, org and session: loading, settings and profile
 * updates, tags, meet room and login state. Long operations report through ResultCallback. State
 * changes are pushed to MyProfileListener, UserListener and BinderCallback instances registered
 * with the add calls and dropped with the matching remove calls. Load and upgrade progress can
 * also be polled through getLoadState and getUpgradeState. The default methods at the end build
 * their answers only from declared methods and the SdkClient held by AppContext, so
 * implementations get them without extra code.
 */
package app.interactor;

import java.util.List;

import org.json.JSONObject;

import app.model2.Board;
import app.model2.BaseObject;
import app.model2.ChatConfig;
import app.model2.GroupMember;
import app.model2.Group2;
import app.model2.GuestRole;
import app.model2.User;
import app.model2.UserBinder;
import core.AppContext;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface MyProfileInteractor {
    /**
     * Events pushed to listeners registered with addProfileListener and removed with
     * removeProfileListener. Each event has an empty default: listeners override the ones they need.
     */
    interface MyProfileListener {
        default void onUserLoading() {
        }

        default void onUserLoadCompleted() {
        }

        default void onUserUpgrading() {
        }

        default void onUserUpgradeCompleted() {
        }

        default void onMeetRoomUpdated(Board meetRoomBoard) {
        }

        default void onEmailVerified() {
        }

        default void onUserOrgUpdated() {
        }

        default void onOrgUpToDate() {
        }

        default void onUserUpdated() {
        }
    }

    /**
     * Concrete no-op listener that overrides all nine events with empty bodies, the same as the
     * defaults, so it can be instantiated directly or subclassed to override just a few events.
     */
    class EmptyMyProfileListener implements MyProfileListener {
        @Override
        public void onUserLoading() {

        }

        @Override
        public void onUserLoadCompleted() {

        }

        @Override
        public void onUserUpgrading() {

        }

        @Override
        public void onUserUpgradeCompleted() {

        }

        @Override
        public void onMeetRoomUpdated(Board meetRoomBoard) {

        }

        @Override
        public void onEmailVerified() {

        }

        @Override
        public void onUserOrgUpdated() {

        }

        @Override
        public void onOrgUpToDate() {

        }

        @Override
        public void onUserUpdated() {

        }
    }

    interface UserListener {
        void onUserAdded(ChatMessage user);

        /** Listeners override this or onUserChanged (the dashboard's name for it). */
        default void onUserUpdated(ChatMessage user) {
            onUserChanged(user);
        }

        /**
         * Empty by default. A listener that overrides only onUserChanged still gets onUserUpdated
         * events through the default above. A listener that overrides onUserUpdated gets
         * onUserChanged only if that override calls it.
         */
        default void onUserChanged(ChatMessage user) {
        }

        void onUserRemoved(ChatMessage user);
    }

    /**
     * isProfileReady treats only LOAD_COMPLETE as ready.
     */
    enum LoadState {
        LOADING,
        LOAD_COMPLETE
    }

    /**
     * Returned by getUpgradeState and, unchanged, by getUpgradeStatus.
     */
    enum UpgradeState {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED
    }

    void addUserListener(UserListener listener);

    int getStatus();

    boolean isLoaded();

    UserBinder getPersonalMeetRoom();

    String getLegalName();

    void sendKeepAlive(ResultCallback<Void> callback);

    void loadSettings(String clientId, ResultCallback<Group2> callback);

    void readAppResource(String url, ResultCallback<String> callback);

    ChatConfig getOrganization();

    void createInviteToken(ResultCallback<String> callback);

    String getOrgName();

    /**
     * Registered with addBinderCallback and removed with removeBinderCallback. Receives the binder
     * that getUserRole() exposes.
     */
    interface BinderCallback {
        void onBinderChanged(GuestRole binder);
    }

    void createUserTag(String key, String tagValue, ResultCallback<Void> callback);

    void  updateUserTimeZone(String timezone, ResultCallback<Void> callback);

    JSONObject toJson();

    void deleteUserTag(ChatMessage item, ResultCallback<Void> callback);

    void updateAvatar(String orgName, ResultCallback<Void> callback);

    void removeUserListener(UserListener listener);

    void addBinderCallback(BinderCallback callback);

    void hideFlowWelcomePage(boolean hide);

    void updateEnableDigestEmail(boolean enable, ResultCallback<Void> callback);

    void updateProfile(String userId, String firstName, String lastName,
                       String title, String phone, String ext, ResultCallback<Void> callback);

    int logoutWithNotification(ResultCallback<Void> callback);

    void sendFeedback(String title, String summary, String name, String email,
                      String attachmentPath, String attachmentName, ResultCallback<Void> callback);

    UpgradeState getUpgradeState();

    default UpgradeState getUpgradeStatus() {
        return getUpgradeState();
    }

    String getName();

    void subscribeMeetRoom(String sessionKey, ResultCallback<Board> callback);

    void removeBinderCallback(BinderCallback callback);

    void release();

    void downloadUserInitials(BaseObject.Callback callback);

    boolean isActive();

    void changePassword(String oldPassword, String newPassword, ResultCallback<Void> callback);

    void getOrgResource(String token, ResultCallback<String> callback);

    void checkIfAIServerDeployed(Function1<Boolean, Unit> result);

    /**
     * connect and disconnect are a pair.
     */
    void connect();

    void disconnect();

    void updateEmail(String email, String confirmation, ResultCallback<Void> callback);

    void updateAddress(String countryCode, String phoneNumber, ResultCallback<Void> callback);

    void addProfileListener(MyProfileListener listener);

    GuestRole getUserRole();

    int logout(ResultCallback<Void> callback);

    void saveMeetAvailabilityData(JSONObject json, ResultCallback<Void> callback);

    String getOrgId();

    void updateProfilePicture(String thumbnailPath, String thumbnail2xPath, String thumbnail4xPath, ResultCallback<Void> callback);

    void updateUserSignature(String signaturePath, int signatureStyle, ResultCallback<Void> callback);

    void verifyPassword(String password, ResultCallback<Void> callback);

    Boolean isAIServerDeployed();

    void updateUserLegalName(String legalName, ResultCallback<Void> callback);

    boolean hasBoardOwnerDelegate();

    void updateUserInitials(String data, ResultCallback<Void> callback);

    void unsubscribeMeetRoom(String sessionKey);

    void updateCredentials(String orgAlias, String orgUniqueId, ResultCallback<Void> callback);

    void downloadUserSignature(BaseObject.Callback callback);

    void removeProfileListener(MyProfileListener listener);

    void createQRToken(ResultCallback<String> callback);

    void notifyMeetRoomUpdated(Board board);

    boolean shouldShowFlowWelcomePage();

    int getDefaultNotificationSettings();

    String getPersonalMeetRoomUrl();

    void getAnonymousUser(ResultCallback<String> callback);

    void updateDefaultNotificationSettings(int status, ResultCallback<Void> callback);

    void updateUserTag(ChatMessage item, String value, ResultCallback<Void> callback);

    LoadState getLoadState();

    void clearUserInitials(ResultCallback<Void> callback);

    ChatMessage findUserTag(String key);

    List<ChatMessage> getUserTags();

    void loadTeams(ResultCallback<List<GroupMember>> callback);

    boolean isLoggedIn();

    String getSessionId();

    void loadMyProfile(ResultCallback<Void> callback);

    // The names callers use beside the declared ones.

    /** The signed-in user (the user object itself). */
    default User getCurrentUser() {
        // Builds a new User on each call from the client's user object id, with null as the second
        // argument, so two calls return distinct objects and nothing is read from the loaded
        // profile.
        return new User(AppContext.getSdkClient().getUserObjectId(), null);
    }

    /**
     * getMyself and getUser both return getCurrentUser's result.
     */
    default User getMyself() {
        return getCurrentUser();
    }

    default User getUser() {
        return getCurrentUser();
    }

    /**
     * Gives the same ChatConfig that getOrganization returns.
     */
    default ChatConfig getMyProfile() {
        return getOrganization();
    }

    /** The signed-in user as a member of the current org. */
    default GroupMember getOrgUser() {
        // Each call makes a new GroupMember from getOrgId() and the client's user object id;
        // getCurrentMember returns the same.
        return new GroupMember(getOrgId(), AppContext.getSdkClient().getUserObjectId());
    }

    default GroupMember getCurrentMember() {
        return getOrgUser();
    }

    default boolean isProfileReady() {
        // True only in LOAD_COMPLETE; LOADING or a null state gives false.
        return getLoadState() == LoadState.LOAD_COMPLETE;
    }

    /** Runs block with whether the user's data has loaded. */
    default void whenReady(Function1<Boolean, Unit> block) {
        // Runs block at once on the calling thread with the current readiness. It does not wait
        // for loading to finish, so a caller that gets false must retry or listen for
        // onUserLoadCompleted itself.
        block.invoke(isProfileReady());
    }

    default void checkVerification(Function1<Boolean, Unit> block) {
        // Passes block straight to whenReady, so the Boolean it receives is profile readiness;
        // ensureChatReady below does the same.
        whenReady(block);
    }

    default void ensureChatReady(Function1<Boolean, Unit> block) {
        whenReady(block);
    }
}
