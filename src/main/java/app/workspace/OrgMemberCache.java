/*
 * Fetches an organization's members page by page with SEARCH_ORG_MEMBER requests and keeps them in
 * an ordered cache keyed by user id, email or phone. sendSearchRequest builds the paged queries,
 * choosing filters from two ACL rights, and handleMembersResponse turns replies into GroupMember
 * lists plus the next page's sequence. Only refreshCache writes the cache: a first page replaces
 * it, later pages merge into it, and getCachedUsers reads it without a request. The first fill
 * runs on construction when connected, otherwise on a later connection while the cache is empty;
 * reset stops that and empties the cache.
 */
package app.workspace;

import app.res.AppRegistry;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.model2.GroupMember;
import app.model2.User;
import app.util3.ListUtils;
import app.workspace.GroupStore.UserFilter;
import app.workspace.GroupStore.UsersCallback;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

final class OrgMemberCache {
    private static final String TAG = "c";

    private final SdkClient client;
    private final String orgId;

    private final PageCache cache = new PageCache();

    private final AppRegistry session;
    /**
     * Held in a field so the same instance can be removed again in reset.
     */
    private final AppRegistry.ConnectionListener connectionListener = connected -> OrgMemberCache.this.onConnectionChanged(connected);

    OrgMemberCache(@Nonnull SdkClient client, @Nonnull String orgId) {
        this.client = client;
        this.orgId = orgId;

        session = AppRegistry.getInstance();

        // An empty orgId leaves the cache empty and registers no connection listener.
        if (TextUtils.isEmpty(orgId)) {
            return;
        }

        // When connected, the first page loads now with both relation and suggested users;
        // otherwise loading waits for onConnectionChanged.
        if (session.isConnected()) {
            refreshCache(null, 0L, true, true, null);
        } else {
            session.addAvailabilityListener(connectionListener);
        }
    }

    private void handleMembersResponse(long start, @Nonnull SearchCallback callback,
                                       int pageSize, @Nonnull Response resp,
                                       @Nullable String requestId) {

        // Time since the request was sent, used for the log only.
        long requestTakes = System.currentTimeMillis() - start;
        Log.d(TAG, "request takes {}ms", requestTakes);

        if (!resp.isSuccess()) {
            Log.i(TAG, "searchGroupMembers failed: code={}, msg={}", resp.getCode(), resp.getMessage());
            callback.onFailure(resp.getCode(), resp.getMessage());
            return;
        }

        ResponseData data = resp.getData();
        // A success without data, or without any group_users, is reported as an empty page with no
        // next sequence and a count of 0.
        if (data == null) {
            Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
            callback.onSuccess(Collections.emptyList(), null, 0);
            return;
        }

        List<ResponseData> users = data.getList("group_users");
        if (ListUtils.isEmpty(users)) {
            Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
            callback.onSuccess(Collections.emptyList(), null, 0);
            return;
        }

        // The count passed on is the number of members in this reply, not an org-wide total.
        int count = users.size();

        List<User> items = new ArrayList<>(users.size());

        // nextSequence is set only when the reply holds at least pageSize members, and it is taken
        // from the pageSize-th one; a shorter page leaves it null, which callers read as the last
        // page. With pageSize 100, a reply of 100 members gives the 100th member's sequence, while
        // a reply of 60 gives null.
        int left = 0;
        Long nextSequence = null;
        for (ResponseData userData : users) {
            String id = userData.getString("id");
            GroupMember gm = new GroupMember(orgId, id);
            items.add(gm);
            left++;

            if (left == pageSize) {
                nextSequence = gm.getSequence();
            }
        }

        callback.onSuccess(items, nextSequence, count);
    }

    private void sendSearchRequest(@Nonnull String keyword, long startSequence, int pageSize,
                                   boolean excludeSelf,
                                   boolean excludeExternal,
                                   boolean includeRelation,
                                   boolean includeSuggested,
                                   @Nonnull SearchCallback callback) {
        // Both rights are read from the ACL manager on every request, so a change in them applies
        // to the next query.
        boolean canContactAllClients = session.getAclManager().isEnabled();
        boolean canContactAllBusinessUsers = session.getAclManager().canUseDrive();

        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(orgId);
        req.put("keyword", keyword);
        req.put("start", startSequence);
        req.put("limit", pageSize);

        // with both rights only the client filter is sent
        if (canContactAllClients && canContactAllBusinessUsers) {
            if (excludeSelf) {
                req.put("filter_client", Boolean.TRUE);
            }
        } else {
            // Without both rights, excludeSelf wins over excludeExternal, so at most one filter is
            // sent, and the relation and suggested flags are always included; with both rights,
            // excludeExternal and those two flags are ignored.
            if (excludeSelf) {
                req.put("filter_client", Boolean.TRUE);
            } else if (excludeExternal) {
                req.put("filter_internal", Boolean.TRUE);
            }

            req.put("include_relation_user", includeRelation);
            req.put("include_suggested_user", includeSuggested);
        }

        Log.d(TAG, "searchGroupMembers: canViewAllClients={} canAccessBusinessDirectory={}, req={}",
                canContactAllClients, canContactAllBusinessUsers, req);

        // Captured before sending so the response handler can log how long the round trip took.
        long now = System.currentTimeMillis();

        client.sendRequest(req, (resp, requestId) -> handleMembersResponse(now, callback, pageSize, resp, requestId));
    }

    private void handleInternalTeamsResponse(@Nonnull ResultCallback<GroupMember> callback, @Nonnull Response resp,
                                             @Nullable String requestId) {

        Log.d(TAG, "queryInternalTeams: resp={}", resp);

        if (!resp.isSuccess()) {
            callback.onError(resp.getCode(), resp.getMessage());
            return;
        }

        ResponseData data = resp.getData();
        if (data == null) {
            Log.d(TAG, "searchGroupMembers successfully but data absent", resp);
            callback.onSuccess(null);
            return;
        }

        List<ResponseData> users = data.getList("group_users");
        if (ListUtils.isEmpty(users)) {
            Log.d(TAG, "searchGroupMembers successfully: empty data", resp);
            callback.onSuccess(null);
            return;
        }

        // Only the first returned member is used; missing data or an empty list reports null
        // rather than an error.
        ResponseData rd = users.get(0);
        String id = rd.getString("id");
        GroupMember gm = new GroupMember(orgId, id);
        callback.onSuccess(gm);
    }

    private void onConnectionChanged(boolean connected) {
        // fill the cache once connected if nothing is cached yet
        if (connected && cache.users.isEmpty()) {
            // The listener is not removed here, so every connection while the cache is still empty
            // (for instance after a failed fill or one that found no members) starts another
            // first-page load.
            refreshCache(null, 0L, true, true, null);
        }
    }

    /**
     * The first non-empty value wins: the user id, then the email, then whatever the phone number
     * holds. Users that share a key collapse into one cache entry.
     */
    private static String getUserKey(@Nonnull User user) {
        String id = user.getUserId();
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        id = user.getEmail();
        if (!TextUtils.isEmpty(id)) {
            return id;
        }

        return user.getPhoneNumber();
    }

    private void handleSearchResponse(@Nonnull ResultCallback<List<GroupMember>> callback,
                                      @Nonnull Response resp,
                                      @Nullable String requestId) {

        Log.i(TAG, "search: resp={}", resp);

        if (!resp.isSuccess()) {
            callback.onError(resp.getCode(), resp.getMessage());
            return;
        }

        ResponseData data = resp.getData();
        if (data == null) {
            Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
            callback.onSuccess(Collections.emptyList());
            return;
        }

        List<ResponseData> users = data.getList("group_users");
        if (ListUtils.isEmpty(users)) {
            Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
            callback.onSuccess(Collections.emptyList());
            return;
        }

        // Unlike the paged handler, this one keeps every returned member and computes no next
        // sequence.
        List<GroupMember> items = new ArrayList<>(users.size());

        for (ResponseData userData : users) {
            String id = userData.getString("id");
            GroupMember gm = new GroupMember(orgId, id);
            items.add(gm);
        }

        callback.onSuccess(items);
    }

    void retrieveAll(long startSequence, boolean includeRelationUsers, boolean includeSuggestedUsers,
                     @Nullable UsersCallback callback) {

        // Browses with excludeSelf on and excludeExternal off and never touches the cache; a first
        // page (startSequence 0 or less) asks for 1000 members, later pages ask for 100.
        int pageSize;
        if (startSequence <= 0) {
            pageSize = 1000;
        } else {
            Log.d(TAG, "retrieve next page...");
            pageSize = 100;
        }

        sendSearchRequest("", startSequence, pageSize, true, false, includeRelationUsers, includeSuggestedUsers, new SearchCallback() {
            @Override
            public void onSuccess(@Nonnull List<User> users, @Nullable Long nextSequence, int totalCount) {
                Log.d(TAG, "retrieveAllClients(startSequence={}, pageSize={}) success, " +
                                "nextSequence={}, count={}, rawCount={}, totalCount={}",
                        startSequence, pageSize, nextSequence, users.size(), users.size(), totalCount);

                if (callback != null) {
                    // hasMore is true exactly when a next sequence came back; 0 is passed when
                    // there is none.
                    callback.onResult(users, nextSequence != null, nextSequence == null ? 0 : nextSequence);
                }
            }

            @Override
            public void onFailure(int code, @Nullable String msg) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}",
                        startSequence, pageSize, code, msg);

                if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        });
    }

    void refreshCache(@Nullable UserFilter filter, long startSequence,
                      boolean includeRelationUsers, boolean includeSuggestedUsers,
                      @Nullable UsersCallback callback) {

        // Any startSequence of 0 or below counts as a first page, which rebuilds the cache instead
        // of adding to it.
        final boolean isFirstPage = startSequence <= 0;

        int pageSize;

        if (isFirstPage) {
            if (cache.users.isEmpty()) {
                Log.d(TAG, "retrieve pages for cache at first time...");
                pageSize = 1000;
            } else {
                // A refresh asks for everything counted so far plus one, and never fewer than
                // 1000, so the reply can still reach pageSize and report a next page. With
                // totalCount 1500 the page size is 1501; with 400 it stays 1000.
                pageSize = Math.max(cache.totalCount + 1, 1000);
                Log.d(TAG, "refresh existing pages...");
            }
        } else {
            Log.d(TAG, "retrieve next page...");
            pageSize = 100;
        }

        final int size = pageSize;

        // These queries use excludeSelf off and excludeExternal on, the reverse of retrieveAll.
        sendSearchRequest("", startSequence, size, false, true,
                includeRelationUsers, includeSuggestedUsers, new SearchCallback() {
                    @Override
                    public void onSuccess(@Nonnull List<User> items, @Nullable Long nextSequence, int totalCount) {

                        // split 'users' by filter
                        List<User> users = new ArrayList<>(items.size());

                        // first page creating NEW collection
                        // and will put into existing collection if succeed
                        LinkedHashMap<String, User> updates =
                                isFirstPage
                                        ? new LinkedHashMap<>(items.size())
                                        : cache.users;

                        // Each member is taken out of the cache and put into updates under its
                        // key, keeping the already cached object over the new one when both exist.
                        // On later pages updates is cache.users itself, so the re-put moves the
                        // entry to the end of the order.
                        for (User user : items) {
                            String key = getUserKey(user);
                            User existed = cache.users.remove(key);
                            User updated = existed != null ? existed : user;

                            User old = updates.put(key, updated);
                            if (old != null) {
                                Log.d(TAG, "duplicated user(key={}, old={}, new={})", key, old, updated);
                            }

                            // The filter only limits what is returned, so filtered-out members are
                            // still cached; it is tested on the fresh object while the cached one
                            // is returned.
                            if (filter != null && !filter.test(user)) {
                                continue;
                            }

                            users.add(updated);
                        }

                        // The old content is dropped only after a successful first page: members
                        // absent from the reply disappear, and the counters reset before this
                        // page's count is added. A failed request leaves the cache as it was.
                        if (isFirstPage) {
                            // moved into 'cache.users'
                            cache.clear();
                            cache.users.putAll(updates);
                        }

                        cache.hasMore = nextSequence != null;
                        cache.nextSequence = nextSequence == null ? 0 : nextSequence;
                        // Sums the members received since the last first page, so 1000 and then
                        // 100 gives 1100; refreshCache uses it to size the next refresh.
                        cache.totalCount += totalCount;

                        Log.d(TAG, "retrieve(startSequence={}, pageSize={}) success, " +
                                        "nextSequence={}, count={}, rawCount={}, totalCount={}",
                                startSequence, size, nextSequence, users.size(), items.size(), totalCount);

                        if (callback != null) {
                            // The callback gets only this page's filtered members, not the whole
                            // cache.
                            callback.onResult(users, cache.hasMore, cache.nextSequence);
                        }
                    }

                    @Override
                    public void onFailure(int code, @Nullable String msg) {
                        Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}",
                                startSequence, size, code, msg);

                        if (callback != null) {
                            callback.onError(code, msg);
                        }
                    }
                });
    }

    void getCachedUsers(@Nullable UserFilter filter, @Nonnull UsersCallback callback) {
        // Answers at once from the cache in insertion order, as a new list; before any fill it is
        // empty, with hasMore true and nextSequence 0.
        Collection<User> elements = cache.users.values();
        List<User> items = new ArrayList<>(elements.size());

        if (filter == null) {
            items.addAll(elements);
        } else {
            for (User element : elements) {
                if (filter.test(element)) {
                    items.add(element);
                }
            }
        }

        callback.onResult(items, cache.hasMore, cache.nextSequence);
    }

    void search(@Nonnull String keyword, @Nullable UserFilter filter, long startSequence,
                 boolean excludeSelf, boolean excludeExternal, boolean includeRelation, boolean includeSuggested, @Nonnull UsersCallback callback) {
        // A keyword search of 100 per page that bypasses the cache; the filter runs after paging,
        // so a page can hold fewer than 100 members while hasMore is still true.
        final int pageSize = 100;

        Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={})...", keyword, startSequence, pageSize);

        sendSearchRequest(keyword, startSequence, pageSize, excludeSelf, excludeExternal, includeRelation, includeSuggested, new SearchCallback() {
            @Override
            public void onSuccess(@Nonnull List<User> items, @Nullable Long nextSequence, int totalCount) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) success, count={}, nextSequence={}, totalCount={}",
                        keyword, startSequence, pageSize, items.size(), nextSequence, totalCount);

                if (filter != null) {
                    //split users by filter
                    List<User> users = new ArrayList<>(items.size());

                    for (User element : items) {
                        if (filter.test(element)) {
                            users.add(element);
                        }
                    }

                    items = users;
                }

                callback.onResult(items, nextSequence != null, nextSequence == null ? 0 : nextSequence);
            }

            @Override
            public void onFailure(int code, @Nullable String msg) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) failure, code={}, msg={}",
                        keyword, startSequence, pageSize, code, msg);

                callback.onError(code, msg);
            }
        });
    }

    void queryInternalTeams(@Nonnull String userId, @Nonnull ResultCallback<GroupMember> callback) {
        // With a null callback no request is sent; otherwise it asks about one user id with
        // output_team set and hands back the first member found.
        if (callback == null) {
            return;
        }

        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(orgId);
        req.put("user_ids", Collections.singletonList(userId));
        req.put("output_team", Boolean.TRUE);

        Log.d(TAG, "queryInternalTeams: req={}", req);

        client.sendRequest(req, (resp, requestId) -> handleInternalTeamsResponse(callback, resp, requestId));
    }

    void searchByUserIds(@Nonnull List<String> userIds, @Nonnull ResultCallback<List<GroupMember>> callback) {
        if (callback == null) {
            return;
        }

        // An empty id list succeeds at once with an empty list and sends no request; otherwise all
        // ids go in one unpaged request.
        if (ListUtils.isEmpty(userIds)) {
            callback.onSuccess(Collections.emptyList());
            return;
        }

        Request req = new Request("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(orgId);
        req.put("user_ids", userIds);

        Log.d(TAG, "search: req={}", req);

        client.sendRequest(req, (resp, requestId) -> handleSearchResponse(callback, resp, requestId));
    }

    void reset() {
        // After reset, no first fill happens on reconnection, and the cleared cache reports
        // hasMore true and nextSequence 0 again.
        session.removeAvailabilityListener(connectionListener);

        cache.clear();
    }

    /**
     * nextSequence is null when the reply held fewer members than the requested page size.
     */
    private interface SearchCallback {
        void onSuccess(@Nonnull List<User> items, @Nullable Long nextSequence, int totalCount);

        void onFailure(int code, @Nullable String msg);
    }

    /**
     * Written by refreshCache and read by getCachedUsers; hasMore false with nextSequence 0 marks
     * the last page, and clear returns every field to its initial value.
     */
    private final class PageCache {
        final LinkedHashMap<String, User> users = new LinkedHashMap<>();
        long nextSequence = 0;
        boolean hasMore = true;
        int totalCount = 0;

        void clear() {
            users.clear();
            nextSequence = 0;
            hasMore = true;
            totalCount = 0;
        }
    }
}
