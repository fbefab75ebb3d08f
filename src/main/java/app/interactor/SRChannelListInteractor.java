/*
 * Contract for a group's channel list: a one-shot retrieval, and a subscription that keeps
 * reporting to the caller's callback.
 */
package app.interactor;

import java.util.List;

import app.model2.TemplateEntity;

public interface SRChannelListInteractor {
    void retrieveChannels(String groupId, ResultCallback<List<TemplateEntity>> entityResultCallback);

    void subscribe(String groupId, ResultCallback<List<TemplateEntity>> entityResultCallback);

    // The names callers use beside the declared ones.

    default void retrieveChannels3(String orgId, ResultCallback<List<TemplateEntity>> callback) {
        // retrieveChannels3 and subscribe5 forward unchanged, passing the org id as the group id.
        retrieveChannels(orgId, callback);
    }

    default void subscribe5(String orgId, ResultCallback<List<TemplateEntity>> callback) {
        subscribe(orgId, callback);
    }
}
