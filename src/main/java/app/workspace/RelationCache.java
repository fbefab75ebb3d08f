/*
 * Caches the current user's relations, loaded from a list request for the "relations" property and
 * kept current by change records. createRequest builds the fetch, extractItems pulls the list from
 * a response, convertItems rebuilds both indexes, and categorizeChanges applies ADD, UPDATE and
 * DELETE records. Relations are held twice, by item id and by getUserId(), so getRelationByUser
 * can answer without scanning. Every insert, remove and clear touches both maps together.
 */
package app.workspace;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import app.client.SdkClient;
import app.model2.BinderInfo;

import app.protocol.Request;
import app.protocol.ResponseData;

final class RelationCache extends ObjectRepository<BinderInfo> {
    /**
     * Keyed by getUserId(). When two relations share a user id, this map keeps only the last one
     * written.
     */
    private final HashMap<String, BinderInfo> relationsByUser = new HashMap<String, BinderInfo>();
    private final HashMap<String, BinderInfo> relationsById = new HashMap<String, BinderInfo>();

    RelationCache(SdkClient client) {
        super(client);
        this.TAG = RelationCache.class.getSimpleName();
        addListener(null);
    }

    /**
     * Returns null if no cached relation has this user id.
     */
    BinderInfo getRelationByUser(String userId) {
        return this.relationsByUser.get(userId);
    }

    @Override
    protected Collection<BinderInfo> getCachedItems() {
        // Returns a copy of the id-keyed values, so the caller's collection is independent of
        // later edits.
        return new ArrayList<>(this.relationsById.values());
    }

    @Override
    protected void resetCache() {
        clearAll();
    }

    @Override
    protected Collection<ResponseData> extractItems(ResponseData responseData) {
        // A null response or a missing "relations" list becomes an empty collection.
        Collection<ResponseData> dataList = responseData != null ? responseData.getList("relations") : null;
        return dataList != null ? dataList : Collections.emptyList();
    }

    @Override
    protected Collection<BinderInfo> convertItems(Collection<ResponseData> dataList) {
        // Clears both maps so a full load replaces the cache. Records without an id are dropped,
        // and a repeated id keeps the last relation parsed.
        clearAll();
        for (ResponseData data : dataList) {
            BinderInfo relation = parseRelation(data, client.getUserObjectId());
            if (relation == null) {
                continue;
            }

            String id = relation.getId();
            this.relationsById.put(id, relation);
            this.relationsByUser.put(relation.getUserId(), relation);
        }

        return new ArrayList<>(this.relationsById.values());
    }

    @Override
    protected void categorizeChanges(Collection<ResponseData> dataList, Collection<BinderInfo> add, Collection<BinderInfo> update, Collection<BinderInfo> remove) {
        for (ResponseData data : dataList) {
            BinderInfo newRelation = parseRelation(data, client.getUserObjectId());
            if (newRelation == null) {
                continue;
            }

            String id = newRelation.getId();
            BinderInfo relation = this.relationsById.get(id);
            String operation = data.getString("operation");
            // Inserts and reports as added only when the id is not cached. A cached id keeps its
            // current object, which goes into update. A DELETE is applied only to a cached id, and
            // other operations are ignored.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (relation == null) {
                    this.relationsById.put(id, newRelation);
                    this.relationsByUser.put(newRelation.getUserId(), newRelation);
                    add.add(newRelation);
                } else {
                    update.add(relation);
                }
            } else if ("DELETE".equals(operation) && relation != null) {
                this.relationsById.remove(id);
                this.relationsByUser.remove(relation.getUserId());
                remove.add(relation);
            }

            // The counts diverge when relations share a user id. For example, ids r1 and r2 for
            // the same user give 1 entry by user and 2 by id, which is logged as a warning.
            if (this.relationsByUser.size() != this.relationsById.size()) {
                Log.w(this.TAG, "Unmatched cache size: userId={}, itemId={}", this.relationsByUser.size(), this.relationsById.size());
            }
        }
    }

    @Override
    protected Request createRequest() {
        Request request = new Request("RETRIEVE_LIST");
        request.setAccessToken(this.client.getUserObjectId());
        request.addParam("property", "relations");
        return request;
    }

    private static BinderInfo parseRelation(ResponseData data, String currentUserId) {
        // An empty or missing id returns null, so the record is skipped by the caller.
        String itemId = data.getString("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }

        return new BinderInfo(currentUserId, itemId);
    }

    private void clearAll() {
        this.relationsById.clear();
        this.relationsByUser.clear();
    }
}
