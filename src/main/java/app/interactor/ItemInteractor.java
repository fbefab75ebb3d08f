package app.interactor;

import java.util.Map;

import app.client.SdkClient;
import app.model2.BinderInfo;

public interface ItemInteractor {

    void reset();

    void createItem(String name, String ownerId, String orgId, String parentId, String engagementIds, String type,
                    String localPath, String templateId, boolean isTranslate, ResultCallback<BinderInfo> callback);

    void updateItem(String id, String name, String ownerId, String orgId, String fileKey, String type, String
            localPath, ResultCallback<BinderInfo> callback);

    void sendRequest(SdkClient sdkClient, ItemCallback itemCallback);

    void moveItem(String itemId, String parentFolderId, String name, String ownerId, String orgId, String engagementIds,
                  boolean isTranslate, ResultCallback<Void> callback);

    void renameItem(BinderInfo item, String name, boolean isTranslate, ResultCallback<String> callback);

    void setItemStatus(BinderInfo item, boolean isTranslate, ResultCallback<String> callback);

    /**
     * The result pairs the item with a String value in a single map entry.
     */
    void fetchItemEntry(String itemId, ResultCallback<Map.Entry<BinderInfo, String>> callback);

    void fetchItem(String itemId, String binderId, ResultCallback<BinderInfo> callback);

    /**
     * Declares no methods. sendRequest takes it alongside the client, so any implementation serves
     * only as a type.
     */
    interface ItemCallback {
    }

    /** Called with the app's context: the app's client is the one. */
    default void sendRequest(android.content.Context context, ItemCallback itemCallback) {
        sendRequest(core.AppContext.getSdkClient(), itemCallback);
    }

    default void init(SdkClient sdkClient, ItemCallback itemCallback) {
        sendRequest(sdkClient, itemCallback);
    }

    default void updateRelation(BinderInfo item, boolean isTranslate, ResultCallback<String> callback) {
        setItemStatus(item, isTranslate, callback);
    }
}
