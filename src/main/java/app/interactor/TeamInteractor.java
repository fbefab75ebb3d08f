/*
 * Gives the binder operations of BinderTransactionService the names its callers use, each as a
 * default method that forwards its arguments unchanged to one inherited method. Several names
 * share a target: loadBinder, queryBinder, queryBoard and queryChat all call queryUserBinder, and
 * fetchHomeFolder and createUserBinder both call createTempBinder. Some aliases take a raw
 * ResultCallback, so the type of the callback's result is not checked at compile time.
 */
package app.interactor;

import java.util.List;
import java.util.Map;

import app.model2.UserBinder;
import invite.InviteRequest;

/**
 * The current user's binders (chats, meets, workspaces), as InteractorFactory hands them out, under
 * the names its callers use.
 */
public interface TeamInteractor extends BinderTransactionService {

    default void loadBinder(String boardId, ResultCallback callback) {
        queryUserBinder(boardId, callback);
    }

    default void queryBinder(String boardId, ResultCallback callback) {
        queryUserBinder(boardId, callback);
    }

    default void queryBoard(String boardId, ResultCallback<UserBinder> callback) {
        queryUserBinder(boardId, callback);
    }

    default void queryChat(String chatId, ResultCallback callback) {
        queryUserBinder(chatId, callback);
    }

    /** The meet with that key (its only caller, a meet request's booked meeting, names it by its session key). */
    default void loadContact(String meetKey, ResultCallback<UserBinder> callback) {
        queryMeetById(meetKey, callback);
    }

    default void updateContact(UserBinder binder, long timestamp, ResultCallback<Void> callback) {
        setEnabledTime2(binder, timestamp, callback);
    }

    default void queryMeet(String meetId, ResultCallback<UserBinder> callback) {
        queryMeetById(meetId, callback);
    }

    /**
     * The overload is chosen by argument count: with token, password and fetchLatest the call goes
     * to queryMeet2, while the one-argument form uses queryMeetById.
     */
    default void queryMeet(String meetId, String token, String password, boolean fetchLatest, ResultCallback<UserBinder> callback) {
        queryMeet2(meetId, token, password, fetchLatest, callback);
    }

    default void fetchBinderForNotification(String meetId, String token, String password, boolean fetchLatest,
                                            ResultCallback<UserBinder> callback) {
        // Same target and arguments as the five-argument queryMeet.
        queryMeet2(meetId, token, password, fetchLatest, callback);
    }

    default void queryMeetAnonymous(String meetId, String token, String sessionKey, String password, boolean fetchLatest,
                                    ResultCallback<UserBinder> callback) {
        // Unlike queryMeet2, queryMeetByKey also takes the session key, placed third, between
        // token and password.
        queryMeetByKey(meetId, token, sessionKey, password, fetchLatest, callback);
    }

    default void acceptBinder(UserBinder binder, ResultCallback<Void> callback) {
        acceptBinder2(binder, callback);
    }

    default void deleteBinder(String boardId, ResultCallback<Void> callback) {
        deleteBinderById(boardId, callback);
    }

    default void createBinder(String name, String description, ResultCallback<UserBinder> callback) {
        // The binder comes from createBlankWorkflow2, which receives the name and description
        // unchanged.
        createBlankWorkflow2(name, description, callback);
    }

    /**
     * Calls createTempBinder, exactly as createUserBinder does, so fetching the home folder goes
     * through creation.
     */
    default void fetchHomeFolder(ResultCallback<UserBinder> callback) {
        createTempBinder(callback);
    }

    default void createUserBinder(ResultCallback<UserBinder> callback) {
        createTempBinder(callback);
    }

    /**
     * The temp-board pair uses createTempBoard2 and deleteTempBoard2, not the createTempBinder
     * used by the folder aliases.
     */
    default void createTempBoard(ResultCallback<UserBinder> callback) {
        createTempBoard2(callback);
    }

    default void deleteTempBinder(ResultCallback<Void> callback) {
        deleteTempBoard2(callback);
    }

    default void inviteMembers(UserBinder binder, InviteRequest request, int role, String message, boolean disableEmail,
                               boolean isApply, ResultCallback<Void> callback) {
        inviteMembers2(binder, request, role, message, disableEmail, isApply, callback);
    }

    default void createRequest(String name, String description, long channelId, boolean isACD, boolean isSr,
                               String clientId, String templateId, Map<String, String> customVariable,
                               List<FlowField> flowFields, ResultCallback<UserBinder> callback) {
        // All ten arguments pass in the same order to createAcdSrBinder, with isACD and isSr
        // handed on as given.
        createAcdSrBinder(name, description, channelId, isACD, isSr, clientId, templateId, customVariable, flowFields, callback);
    }
}
