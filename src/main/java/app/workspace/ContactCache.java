/*
 * Keeps a local cache of contacts, loaded from a list request for the "contacts" property and kept
 * current by change records. createRequest builds the fetch, extractItems pulls the "contacts"
 * list out of a response, convertItems rebuilds the cache from that list, and categorizeChanges
 * applies ADD, UPDATE and DELETE records one at a time. Two maps hold the same contacts, one keyed
 * by item id and one by getUserId(), and each write touches both so lookups by either key agree.
 */
package app.workspace;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import app.client.SdkClient;
import app.model2.BasicUser;

import app.protocol.Request;
import app.protocol.ResponseData;

final class ContactCache extends ObjectRepository<BasicUser> {
    /**
     * Keyed by getUserId(). If two contacts share a user id, only the last one written stays here,
     * while contactsById keeps both.
     */
    private final HashMap<String, BasicUser> contactsByUser = new HashMap<String, BasicUser>();
    private final HashMap<String, BasicUser> contactsById = new HashMap<String, BasicUser>();

    ContactCache(SdkClient client) {
        super(client);
        this.TAG = ContactCache.class.getSimpleName();
        addListener(null);
    }

    /**
     * Returns null when no cached contact has this user id.
     */
    BasicUser getContactByUser(String userId) {
        return this.contactsByUser.get(userId);
    }

    @Override
    protected Collection<BasicUser> getCachedItems() {
        // Returns a copy, so the caller can iterate it while change records keep editing the map.
        return new ArrayList<>(this.contactsById.values());
    }

    @Override
    protected void resetCache() {
        clearAll();
    }

    @Override
    protected Collection<ResponseData> extractItems(ResponseData responseData) {
        Collection<ResponseData> dataList = responseData != null ? responseData.getList("contacts") : null;
        // A null response or a missing list becomes an empty collection, so convertItems always
        // gets something it can iterate.
        return dataList != null ? dataList : Collections.emptyList();
    }

    @Override
    protected Collection<BasicUser> convertItems(Collection<ResponseData> dataList) {
        // Clears first, so a full load replaces the cache instead of merging into it. Records
        // without an id are skipped, and a repeated id keeps the last parsed contact.
        clearAll();
        for (ResponseData data : dataList) {
            BasicUser contact = parseContact(data, client.getUserObjectId());
            if (contact == null) {
                continue;
            }

            String id = contact.getId();
            this.contactsById.put(id, contact);
            this.contactsByUser.put(contact.getUserId(), contact);
        }

        return new ArrayList<>(this.contactsById.values());
    }

    @Override
    protected void categorizeChanges(Collection<ResponseData> notifications, Collection<BasicUser> add, Collection<BasicUser> update, Collection<BasicUser> remove) {
        for (ResponseData notification : notifications) {
            BasicUser newContact = parseContact(notification, client.getUserObjectId());
            if (newContact == null) {
                continue;
            }

            String id = newContact.getId();
            BasicUser contact = this.contactsById.get(id);
            String operation = notification.getString("operation");
            // Only an id that is not yet cached is inserted and reported as added. For a cached id
            // the existing object stays in both maps and is reported as updated. A DELETE of an id
            // that is not cached, or any other operation, changes nothing.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (contact == null) {
                    this.contactsById.put(id, newContact);
                    this.contactsByUser.put(newContact.getUserId(), newContact);
                    add.add(newContact);
                } else {
                    update.add(contact);
                }
            } else if ("DELETE".equals(operation) && contact != null) {
                this.contactsById.remove(id);
                this.contactsByUser.remove(contact.getUserId());
                remove.add(contact);
            }

            // The sizes drift apart when contacts share a user id. For example, ids a and b that
            // both map to user u leave byUser with 1 entry and byId with 2, and this logs a
            // warning.
            if (this.contactsByUser.size() != this.contactsById.size()) {
                Log.w(this.TAG, "Unmatched cache size: userId={}, itemId={}", this.contactsByUser.size(), this.contactsById.size());
            }
        }
    }

    @Override
    protected Request createRequest() {
        Request request = new Request("RETRIEVE_LIST");
        request.setAccessToken(this.client.getUserObjectId());
        request.addParam("property", "contacts");
        request.addOption("is_initall_contact", true);
        return request;
    }

    private static BasicUser parseContact(ResponseData data, String currentUserId) {
        // An empty or missing id returns null, which each caller treats as a record to skip.
        String itemId = data.getString("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }

        BasicUser contact = new BasicUser(currentUserId, itemId);
        return contact;
    }

    /**
     * Both maps are cleared together to keep the two indexes consistent.
     */
    private void clearAll() {
        this.contactsById.clear();
        this.contactsByUser.clear();
    }
}
