/*
 * Fetches and tracks the mentions of the inherited entity by sending GET_MENTIONMES_BY_PAGINATION
 * and USER_REMOVE_MENTIONMES requests and turning each "mentionmes" entry in a response into a
 * Feed. Feeds are cached in the inherited mentionMap under the key id + feedId, where feedId is
 * the client's "last_feed" property for that id. mentionNames maps each id to the feedId used, so
 * one entry yields the same Feed object across paged, full and update responses, and a later
 * DELETE can find it. Paged results go to the caller's callback, while handleRetrieveSuccess
 * reports changes as added, updated and deleted lists to the inherited callback.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.client.SdkClient;
import app.model2.Feed;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.util.StringUtils;

public class UserMentionsInteractorImpl extends AbsMentionsInteractor {
    private static final String tag = "UserMentionsInteractorImpl";

    /**
     * Parse the paged mentions response and notify the callback with the next page start and its feeds
     *
     * @param response response
     * @param callback callback to notify the result
     */
    private void handlePagedMentionsResponse(Response response, ResultCallback<HashMap<Long, List<Feed>>> callback) {
        // A null response only logs; the callback is not invoked, so a waiting caller is never
        // notified.
        if (response == null) {
            Log.w(tag, "no response");
            return;
        }
        Response.ResponseStatus status = response.getStatus();
        Log.d(tag, "handleMentionsResponse()");
        if (status == Response.ResponseStatus.SUCCESS) {
            List<Feed> mentions = new ArrayList<>();
            ResponseData respData = response.getData();
            // Stays -1 when the response carries no data, so the caller then receives {-1: []}.
            long pagingCookies = -1;
            if (respData != null) {
                List<ResponseData> mentionsResp = respData.getDataList("mentionmes");
                if (mentionsResp != null && !mentionsResp.isEmpty()) {
                    for (ResponseData r : mentionsResp) {
                        String id = r.getString("id");
                        // The feed id is read from the client's stored "last_feed" property of the
                        // mention id, not from the response entry.
                        String feedId = requestManager.getProperty(id, "", "last_feed");
                        // The cache key is plain string concatenation: id "m1" with feedId "f9"
                        // gives "m1f9". A hit reuses the existing Feed instead of building a new
                        // one.
                        Feed feed = (Feed) mentionMap.get(id + feedId);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setObjectId(id);
                            feed.setId(feedId);
                            // mentionMap and mentionNames are updated together; mentionNames
                            // remembers which feedId forms the cache key, which the DELETE branch
                            // in handleRetrieveSuccess depends on.
                            mentionMap.put(id + feedId, feed);
                            mentionNames.put(id, feedId);
                        }
                        mentions.add(feed);
                    }
                }
                // Read only when response data exists; this value becomes the key of the result
                // map.
                pagingCookies = respData.getLong("next_page_start");
            }
            // The result is a one-entry map from the next page start to this page's feeds. For
            // example, {120: [f1, f2]} tells the caller to pass 120 as pagingCookies for the next
            // page.
            HashMap<Long, List<Feed>> data = new HashMap<>();
            data.put(pagingCookies, mentions);
            if (callback != null) {
                callback.onCompleted(data);
            }
        }
        else {
            if (callback != null) {
                // Any status other than SUCCESS is reported with the response's own error code and
                // message.
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Remove all the retrieved feeds whose createdTime is smaller than the given one.
     *
     * @param createdTime The original createdTime filter
     * @param callback    callback to notify the result
     */
    @Override
    public void deleteGroup(long createdTime, final ResultCallback<Void> callback) {
        // Asks the server to drop mentions created before createdTime. mentionMap and mentionNames
        // are left unchanged here.
        Request req = new Request("USER_REMOVE_MENTIONMES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getObjectId());
        req.addArg("before_time", createdTime);
        Log.i(tag, "removeAllMentions(), req={}", req);
        requestManager.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String sid) {
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        // Success carries no value, so onCompleted gets null.
                        callback.onCompleted(null);
                    }
                }
                else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Retrieve me received mentioned feeds for a user paging by paging cookie.
     *
     * @param callback      callback to notify the result
     * @param pagingCookies the paging cookies for feeds paging. For the first time, use -1. For later page, use
     *                      the last paging cookies returned via the callback.
     * @param count         feeds count per page.
     */
    @Override
    public void retrievePagedMentionFeeds2(final ResultCallback<HashMap<Long, List<Feed>>> callback, long pagingCookies,
                                          long count) {
        // Without an entity this logs and returns; the callback is never called.
        if (entity == null) {
            Log.w(tag, "retrievePagedMentionFeeds(), no entity!");
            return;
        }

        Request req = new Request("GET_MENTIONMES_BY_PAGINATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getObjectId());
        // -1 requests the first page, so "start" is omitted; any other value is sent as the page
        // start.
        if (pagingCookies != -1)
            req.addArg("start", pagingCookies);
        // count is always sent, including on the first page.
        req.addArg("count", count);
        Log.i(tag, "retrievePagedMentionFeeds(), req={}", req);
        requestManager.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String sid) {
                Log.i(tag, "retrievePagedMentionFeeds(), response={}", response);
                // The response is parsed by handlePagedMentionsResponse, which also caches the
                // feeds.
                handlePagedMentionsResponse(response, callback);
            }
        });
    }

    /**
     * Parse the retrieve error/success response and notify the callback
     *
     * @param response response
     * @param callback callback to notify the result
     */
    @Override
    protected void handleRetrieveError(Response response, ResultCallback<List<Feed>> callback) {
        // Handles both outcomes: on SUCCESS it builds the feed list with the same cache lookup as
        // the paged handler but without a paging cookie, and on other statuses it reports the
        // error.
        if (response == null) {
            Log.w(tag, "no response");
            return;
        }
        Response.ResponseStatus status = response.getStatus();
        Log.d(tag, "handleMentionsResponse()");
        if (status == Response.ResponseStatus.SUCCESS) {
            List<Feed> mentions = new ArrayList<>();
            ResponseData respData = response.getData();
            if (respData != null) {
                List<ResponseData> mentionsResp = respData.getDataList("mentionmes");
                if (mentionsResp != null && !mentionsResp.isEmpty()) {
                    for (ResponseData r : mentionsResp) {
                        String id = r.getString("id");
                        String feedId = requestManager.getProperty(id, "", "last_feed");
                        Feed feed = (Feed) mentionMap.get(id + feedId);
                        if (feed == null) {
                            feed = new Feed();
                            feed.setObjectId(id);
                            feed.setId(feedId);
                            mentionMap.put(id + feedId, feed);
                            mentionNames.put(id, feedId);
                        }
                        mentions.add(feed);
                    }
                }
            }
            // On success the callback always receives a list, empty when the response has no
            // mentions.
            if (callback != null)
                callback.onCompleted(mentions);
        }
        else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Parse the mention updates in the response and notify the listener of added, updated and deleted mentions
     *
     * @param response response
     */
    @Override
    protected void handleRetrieveSuccess(Response response) {
        // Applies incremental changes: each entry's "operation" field picks ADD, UPDATE or DELETE,
        // and any other value is skipped.
        if (response == null) {
            Log.w(tag, "no response");
            return;
        }
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData respData = response.getData();
            // The lists are created lazily, so a change kind with no entries stays null and
            // triggers no notification.
            List<Feed> added = null;
            List<Feed> updated = null;
            List<Feed> removed = null;
            if (respData != null) {
                List<ResponseData> mentionsResp = respData.getDataList("mentionmes");
                if (mentionsResp != null && !mentionsResp.isEmpty()) {
                    for (ResponseData r : mentionsResp) {
                        String id = r.getString("id");
                        String feedId = requestManager.getProperty(id, "", "last_feed");
                        String action = r.getString("operation");
                        // ADD and UPDATE look up or create the cached Feed in the same way and
                        // differ only in which list receives it.
                        if ("ADD".equals(action)) {
                            Feed feed = (Feed) mentionMap.get(id + feedId);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setObjectId(id);
                                feed.setId(feedId);
                                mentionMap.put(id + feedId, feed);
                                mentionNames.put(id, feedId);
                            }
                            if (added == null) {
                                added = new ArrayList<>();
                            }
                            added.add(feed);
                        }
                        else if ("UPDATE".equals(action)) {
                            Feed feed = (Feed) mentionMap.get(id + feedId);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setObjectId(id);
                                feed.setId(feedId);
                                mentionMap.put(id + feedId, feed);
                                mentionNames.put(id, feedId);
                            }
                            if (updated == null) {
                                updated = new ArrayList<>();
                            }
                            updated.add(feed);
                        }
                        else if ("DELETE".equals(action)) {
                            // DELETE finds the cache key through the feedId stored for this id,
                            // not the current last_feed value. An id that was never cached has no
                            // stored feedId and is not reported.
                            String removedFeedId = mentionNames.remove(id);
                            if (!StringUtils.isEmpty(removedFeedId)) {
                                Feed feed = (Feed) mentionMap.remove(id + removedFeedId);
                                // When mentionNames knew the id but mentionMap had no entry, a
                                // placeholder Feed is reported, built from the id and the current
                                // last_feed value.
                                if (feed == null) {
                                    feed = new Feed();
                                    feed.setObjectId(id);
                                    feed.setId(feedId);
                                }
                                if (removed == null) {
                                    removed = new ArrayList<>();
                                }
                                removed.add(feed);
                            }
                        }
                    }
                }
            }
            // Notifications go out in a fixed order, added then updated then deleted, and each
            // only when its list is non-empty. Nothing is sent when callback is null.
            if (callback != null) {
                if (added != null && !added.isEmpty()) {
                    callback.onAdded(added);
                }
                if (updated != null && !updated.isEmpty()) {
                    callback.onUpdated(updated);
                }
                if (removed != null && !removed.isEmpty()) {
                    callback.onDeleted(removed);
                }
            }
        }
    }
}
