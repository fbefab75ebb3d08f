/*
 * Declares operations on relations, each carrying a BinderInfo: creating, confirming, fetching by
 * token and creating with resend, plus inviting an internal user and sending a request through an
 * SdkClient, each reporting through a ResultCallback or an ItemCallback. Three default methods
 * route to the abstract ones. The Context overload and init both end in sendRequest(SdkClient,
 * ItemCallback), and updateRelation calls the three-argument confirmRelation, so implementers only
 * supply the abstract methods.
 */
package app.interactor;

import java.util.Map;

import app.client.SdkClient;
import app.model2.BinderInfo;

public interface ItemInteractor {

    void reset();

    void createRelation(String name, String firstName, String lastName, String displayId, String email, String uniqueId,
                    String phoneNumber, String welcomeMessage, boolean suppressNotifications, ResultCallback<BinderInfo> callback);

    /**
     * Shorter overload that takes neither displayId nor suppressNotifications; implementations
     * decide what those become.
     */
    void createRelation(String name, String firstName, String lastName, String email, String uniqueId, String phoneNumber, String
            welcomeMessage, ResultCallback<BinderInfo> callback);

    void sendRequest(SdkClient sdkClient, ItemCallback itemCallback);

    void inviteInternalUser(String name, String firstName, String lastName, String email, String phoneNumber, String displayId,
                  boolean suppressNotifications, ResultCallback<Void> callback);

    void confirmRelation(BinderInfo relation, String welcomeMessage, boolean resendInvitation, ResultCallback<String> callback);

    void confirmRelation(BinderInfo relation, boolean resendInvitation, ResultCallback<String> callback);

    void fetchItemEntry(String token, ResultCallback<Map.Entry<BinderInfo, String>> callback);

    void createRelationAndResend(String email, String phone, ResultCallback<BinderInfo> callback);

    /**
     * ItemCallback declares no methods, so it only serves as the type handed to sendRequest and
     * init.
     */
    interface ItemCallback {
    }

    /** Called with the app's context: the app's client is the one. */
    default void sendRequest(android.content.Context context, ItemCallback itemCallback) {
        // The context argument is not read; the client always comes from
        // AppContext.getSdkClient().
        sendRequest(core.AppContext.getSdkClient(), itemCallback);
    }

    default void init(SdkClient sdkClient, ItemCallback itemCallback) {
        sendRequest(sdkClient, itemCallback);
    }

    /**
     * Passes relation, resendInvitation and callback through unchanged, with no welcome message.
     */
    default void updateRelation(BinderInfo relation, boolean resendInvitation, ResultCallback<String> callback) {
        confirmRelation(relation, resendInvitation, callback);
    }
}
