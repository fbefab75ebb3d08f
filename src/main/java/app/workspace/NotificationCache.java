/*
 * Caches the current user's notifications by item id, loaded from a list request for the
 * "user_notifications" property and updated by change records. createRequest builds the fetch,
 * extractItems takes the list from a response, convertItems rebuilds the map from it, and
 * categorizeChanges sorts each change record into added, updated or removed while editing the map.
 * It keeps a single map with no second index, so there is no size check between indexes.
 */
package app.workspace;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import app.client.SdkClient;
import app.model2.Notification2;

import app.protocol.Request;
import app.protocol.ResponseData;

class NotificationCache extends ObjectRepository<Notification2> {
    private final HashMap<String, Notification2> notificationsById = new HashMap<String, Notification2>();

    NotificationCache(SdkClient client) {
        super(client);
        this.TAG = NotificationCache.class.getSimpleName();
    }

    @Override
    protected Collection<Notification2> getCachedItems() {
        // Returns a copy, so later changes to the map do not show up in the caller's collection.
        return new ArrayList<>(this.notificationsById.values());
    }

    @Override
    protected void resetCache() {
        clearAll();
    }

    @Override
    protected Collection<ResponseData> extractItems(ResponseData responseData) {
        // A null response or a missing "user_notifications" list becomes an empty collection.
        Collection<ResponseData> dataList = responseData != null ? responseData.getList("user_notifications") : null;
        return dataList != null ? dataList : Collections.emptyList();
    }

    @Override
    protected Collection<Notification2> convertItems(Collection<ResponseData> dataList) {
        // Clears first, so a full load replaces the cache. Records with an empty id are skipped,
        // and a repeated id keeps the last one parsed.
        clearAll();
        for (ResponseData data : dataList) {
            Notification2 notification = parseNotification(data, this.client.getUserObjectId());
            if (notification == null) {
                continue;
            }

            String id = notification.getId();
            this.notificationsById.put(id, notification);
        }

        return new ArrayList<>(this.notificationsById.values());
    }

    @Override
    protected void categorizeChanges(Collection<ResponseData> notifications, Collection<Notification2> add, Collection<Notification2> update, Collection<Notification2> remove) {
        for (ResponseData notification : notifications) {
            Notification2 newNotification = parseNotification(notification, this.client.getUserObjectId());
            if (newNotification == null) {
                continue;
            }

            String id = newNotification.getId();
            Notification2 contact = this.notificationsById.get(id);
            String operation = notification.getString("operation");
            // Only an unknown id is inserted and reported as added. A cached id keeps its existing
            // object, and that object is reported as updated. A DELETE for an uncached id and any
            // other operation are ignored.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (contact == null) {
                    this.notificationsById.put(id, newNotification);
                    add.add(newNotification);
                } else {
                    update.add(contact);
                }
            } else if ("DELETE".equals(operation) && contact != null) {
                this.notificationsById.remove(id);
                remove.add(contact);
            }
        }
    }

    @Override
    protected Request createRequest() {
        Request request = new Request("RETRIEVE_LIST");
        request.setAccessToken(this.client.getUserObjectId());
        request.addParam("property", "user_notifications");
        return request;
    }

    private static Notification2 parseNotification(ResponseData data, String currentUserId) {
        // Returns null for an empty or missing id, and every caller skips such a record.
        String itemId = data.getString("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }

        Notification2 notification = new Notification2(currentUserId, itemId);
        return notification;
    }

    private void clearAll() {
        this.notificationsById.clear();
    }
}
