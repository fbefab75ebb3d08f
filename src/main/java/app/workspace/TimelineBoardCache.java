/*
 * Caches the current user's timeline boards by real board id and serves them to other workspace
 * code. A full timeline load and change records go through the repository hooks (createRequest,
 * extractItems, convertItems, categorizeChanges). Three further request paths use the same map:
 * paging older boards by the session's bottom timestamp, looking up boards by id with a server
 * query for the ones not cached, and finding each given user's cached boards through a relation
 * request. Each request is sent through the client with a callback. The map is filled or read when
 * the response handler runs.
 */
package app.workspace;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.model2.ChatConfig;
import app.model2.UserBinder;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

public final class TimelineBoardCache extends ObjectRepository<UserBinder> {
    private final ChatConfig session;
    /**
     * Keyed by getBoardId(), which parseBoard and the pagination handler set from "real_board_id".
     */
    private final HashMap<String, UserBinder> boardsById = new HashMap();
    /**
     * Fixed at construction from session.isDisabled(). When true, relation lookups keep only
     * boards whose host is the user being looked up.
     */
    private final boolean filterByUser;

    TimelineBoardCache(SdkClient client, ChatConfig session) {
        super(client);
        this.session = session;
        this.filterByUser = session.isDisabled();
        this.TAG = TimelineBoardCache.class.getSimpleName();
        addListener(null);
    }

    /**
     * The session's bottom feed timestamp serves as the paging cursor. Any value above zero means
     * another page can be requested, and zero or less ends paging.
     */
    boolean hasMorePages() {
        long timestamp = this.session.getTimelineBottomFeedTimestamp();
        Log.d(this.TAG, "timeline bottom user board timestamp: " + timestamp);
        return timestamp > 0;
    }

    @Override
    protected Request createRequest() {
        Request request = new Request("RETRIEVE_TIMELINE_V1");
        request.setAccessToken(this.client.getUserObjectId());
        List<String> properties = new ArrayList<String>();
        // Asks for the "is_meet" property, which parseBoard copies onto each board when present.
        properties.add("is_meet");
        request.addParam("properties", properties);
        return request;
    }

    @Override
    protected Collection<UserBinder> getCachedItems() {
        return new ArrayList<>(boardsById.values());
    }

    @Override
    protected void resetCache() {
        this.boardsById.clear();
    }

    @Override
    protected Collection<ResponseData> extractItems(ResponseData responseData) {
        // A null response or a missing "boards" list becomes an empty collection.
        List<ResponseData> dataList = responseData != null ? responseData.getList("boards") : null;
        return dataList != null ? dataList : Collections.emptyList();
    }

    @Override
    protected Collection<UserBinder> convertItems(Collection<ResponseData> dataList) {
        // A full load replaces the map. Boards whose id is empty are skipped. If "real_board_id"
        // is empty, the key is whatever getBoardId() returns from the constructor alone.
        boardsById.clear();
        for (ResponseData data : dataList) {
            UserBinder board = parseBoard(data, client.getUserObjectId());
            if (board == null) {
                continue;
            }
            String boardId = board.getBoardId();
            this.boardsById.put(boardId, board);
        }

        return new ArrayList<>(this.boardsById.values());
    }

    @Override
    protected void categorizeChanges(Collection<ResponseData> dataList, Collection<UserBinder> add, Collection<UserBinder> update, Collection<UserBinder> remove) {
        for (ResponseData data : dataList) {
            UserBinder newBoard = parseBoard(data, client.getUserObjectId());
            if (newBoard == null) {
                continue;
            }

            String boardId = newBoard.getBoardId();
            UserBinder board = boardsById.get(boardId);
            String operation = data.getString("operation");
            // Only a board id that is not yet cached is inserted and reported as added. A cached
            // board stays as it is and is reported as updated. A DELETE is applied only to a
            // cached board id.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (board == null) {
                    boardsById.put(boardId, newBoard);
                    add.add(newBoard);
                } else {
                    update.add(board);
                }
            } else if ("DELETE".equals(operation) && board != null) {
                boardsById.remove(boardId);
                remove.add(board);
            }
        }
    }

    /**
     * The returned map starts empty and is filled by handleRelationResponse when the client
     * delivers the response. Its contents therefore depend on when that callback runs.
     */
    Map<String, Collection<UserBinder>> findRelationConversations(final Collection<String> targetUserIds) {
        final Map<String, Collection<UserBinder>> boardsByUser = new ArrayMap(targetUserIds.size() * 2);
        Request req = new Request("GET_RELATION_BINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setAccessToken(this.client.getUserObjectId());
        req.addParam("user_ids", targetUserIds);
        Log.d(this.TAG, "findRelationConversations, req={}", req);
        // The response is matched only against boards already in boardsById. Boards that are not
        // cached are never fetched here.
        this.client.sendRequest(req, (resp, reqId) -> handleRelationResponse(boardsByUser, resp, reqId));
        return boardsByUser;
    }

    private void handleRelationResponse(Map<String, Collection<UserBinder>> boardsByUser, Response resp, String reqId) {
        // On failure, or when the data or "users" list is missing, the map is left unchanged.
        if (!resp.isSuccess()) {
            return;
        }

        ResponseData relationData = resp.getData();
        if (relationData == null) {
            return;
        }

        Collection<ResponseData> userRelationDataList = relationData.getList("users");
        if (userRelationDataList == null) {
            return;
        }

        for (ResponseData userRelationData : userRelationDataList) {
            String userId = userRelationData.getString("user_id");
            if (TextUtils.isEmpty(userId)) {
                continue;
            }

            final Collection<ResponseData> conversationDataList = userRelationData.getList("boards");
            // Users with no boards are skipped. A user ends up in the map only if at least one
            // listed board is cached and passes the host filter.
            if (conversationDataList == null || conversationDataList.isEmpty()) {
                continue;
            }
            final Collection<UserBinder> boards = new ArrayList(conversationDataList.size());
            for (ResponseData data : conversationDataList) {
                String boardId = data.getString("real_board_id");
                if (TextUtils.isEmpty(boardId)) {
                    continue;
                }

                UserBinder board = this.boardsById.get(boardId);
                if (board != null) {
                    // when filtering, only boards hosted by this user are kept
                    if (!this.filterByUser || board.getHost().getUserId().equals(userId)) {
                        boards.add(board);
                    }
                }
            }

            if (!boards.isEmpty()) {
                boardsByUser.put(userId, boards);
            }
        }
    }

    private static UserBinder parseBoard(ResponseData data, String currentUserId) {
        // Without an item id there is no board. The other fields are copied only when present, so
        // absent values leave the constructor's defaults.
        String itemId = data.getString("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }

        UserBinder board = new UserBinder(currentUserId, itemId);
        String innerBoardId = data.getString("board_id");
        if (!TextUtils.isEmpty(innerBoardId)) {
            board.setInnerBoardId(innerBoardId);
        }

        String boardId = data.getString("real_board_id");
        if (!TextUtils.isEmpty(boardId)) {
            board.setBoardId(boardId);
        }

        if (data.has("is_meet")) {
            board.setMeet(data.getBoolean("is_meet"));
        }

        return board;
    }

    /**
     * Nothing is sent for an empty list. The listener list is copied so that a listener can
     * register or unregister during the loop. Each listener also gets its own copy of the boards.
     */
    private void notifyListeners(List<UserBinder> boards) {
        if (!boards.isEmpty()) {
            for (ObjectListener<UserBinder> listener : new ArrayList<>(listeners)) {
                listener.onItemsCreated(new ArrayList<>(boards));
            }
        }
    }

    UserBinder getBoard(String id) {
        return boardsById.get(id);
    }

    /**
     * With no more pages, the callback completes with null instead of an empty list.
     * refreshTimeline checks for that null.
     */
    void retrieveMore(int limit, final ResultCallback<List<UserBinder>> callback) {
        if (hasMorePages()) {
            requestBindersPage(limit, callback);
        } else {
            Log.d(this.TAG, "retrieveMore done: no more pages");
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * The callback must not be null. Cached boards come first in the result, followed by those
     * fetched for the missing ids. If nothing is missing, the callback runs at once without a
     * request.
     */
    void loadBoards(final Collection<String> boardIds, final ResultCallback<Collection<UserBinder>> callback) {
        final List<UserBinder> boards = new ArrayList<UserBinder>(boardIds.size());
        final List<String> loadingIds = new ArrayList<String>(boardIds.size());

        for (String boardId : boardIds) {
            UserBinder board = getBoard(boardId);
            if (board != null) {
                boards.add(board);
            } else {
                loadingIds.add(boardId);
            }
        }

        if (loadingIds.isEmpty()) {
            callback.onCompleted(boards);
        } else {
            queryBinders(loadingIds, new ResultCallback<Collection<UserBinder>>() {
                @Override
                public void onError(int errorCode, String msg) {
                    callback.onCompleted(boards);
                }

                @Override
                public void onCompleted(Collection<UserBinder> binders) {
                    // Boards fetched here are not added to boardsById, so asking for the same ids
                    // again sends another query.
                    boards.addAll(binders);
                    callback.onCompleted(boards);
                }
            });
        }
    }

    void refreshTimeline(final ResultCallback<Void> callback) {
        // Loads one page of up to 30 boards. Only boards whose real id was not already cached are
        // passed to listeners as created.
        retrieveMore(30, new ResultCallback<List<UserBinder>>() {
            @Override
            public void onError(int errorCode, String msg) {
                if (callback != null) {
                    callback.onError(errorCode, msg);
                }
            }

            @Override
            public void onCompleted(List<UserBinder> binders) {
                // notifyListeners new user boards
                if (binders != null && !binders.isEmpty()) {
                    notifyListeners(binders);
                }

                if (callback != null) {
                    // The caller is told only that the refresh finished. The new boards reach it
                    // only through the listeners.
                    callback.onCompleted(null);
                }
            }
        });
    }

    private void requestBindersPage(int pageSize, final ResultCallback<List<UserBinder>> callback) {
        final Request request = new Request("READ_USERBOARD_BY_PAGINATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setAccessToken(this.client.getUserObjectId());
        // The page starts at the session's bottom feed timestamp, the same value hasMorePages
        // checks.
        request.addParam("page_start", this.session.getTimelineBottomFeedTimestamp());
        request.addParam("page_size", pageSize);
        Log.d(this.TAG, "readUserBindersByPagination, req={}", request);
        this.client.sendRequest(request, (resp, reqId) -> handlePaginationResponse(callback, resp, reqId));
    }

    private void handlePaginationResponse(ResultCallback<List<UserBinder>> internalCallback, Response response, String reqId) {
        Log.d(this.TAG, "readUserBindersByPagination, resp={}", response);
        // On failure the error code and message go to the callback and the map is left untouched.
        if (!response.isSuccess()) {
            if (internalCallback != null) {
                internalCallback.onError(response.getErrorCode(), response.getErrorMessage());
            }
            return;
        }

        ResponseData responseData = response.getData();
        Collection<ResponseData> boardDataList = responseData != null ? responseData.getList("boards") : null;
        if (boardDataList == null) {
            boardDataList = Collections.emptyList();
        }

        final List<UserBinder> newBoards = new ArrayList<UserBinder>(boardDataList.size());
        // Entries here are keyed by "real_board_id". A board counts as new only if that key was absent.
        // An existing entry is replaced either way.
        for (ResponseData boardData : boardDataList) {
            String innerBoardId = boardData.getString("board_id");
            String boardId = boardData.getString("item_id");
            String realBoardId = boardData.getString("real_board_id");
            // Pagination records use "item_id" for the board's item id, where parseBoard reads
            // "id".
            UserBinder board = new UserBinder(client.getUserObjectId(), boardId);
            board.setInnerBoardId(innerBoardId);
            board.setBoardId(realBoardId);
            // For example, a page with real ids x and y, where x is already cached, replaces both
            // entries but returns only y as new.
            UserBinder oldBoard = boardsById.put(realBoardId, board);
            if (oldBoard == null) {
                newBoards.add(board);
            }
        }

        if (internalCallback != null) {
            internalCallback.onCompleted(newBoards);
        }
    }

    private void queryBinders(Collection<String> boardIds, final ResultCallback<Collection<UserBinder>> callback) {
        final Request request = new Request("QUERY_USERBOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setAccessToken(this.client.getUserObjectId());
        request.addParam("only_query_from_local", false);
        request.addParam("board_ids", boardIds);
        Log.d(this.TAG, "queryUserBinders, req={}", request);
        this.client.sendRequest(request, (resp, reqId) -> handleQueryResponse(callback, boardIds, resp, reqId));
    }

    private void handleQueryResponse(ResultCallback<Collection<UserBinder>> callback, Collection<String> boardIds, Response response, String reqId) {
        Log.d(this.TAG, "queryUserBinders, resp={}", response);
        // A failed query goes to onError. loadBoards turns that error into a completion with only
        // the cached boards.
        if (!response.isSuccess()) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
            return;
        }

        final Collection<UserBinder> boards = new ArrayList<UserBinder>(boardIds.size());
        ResponseData responseData = response.getData();
        final Collection<ResponseData> dataList = responseData != null ? responseData.getList("boards") : null;

        final Collection<ResponseData> finalDataList = dataList != null ? dataList : Collections.emptyList();
        for (final ResponseData data : finalDataList) {
            final String itemId = data.getString("item_id");
            // Records without an item id are skipped. Each returned board carries only its item
            // id, with no board ids or meet flag set.
            if (!TextUtils.isEmpty(itemId)) {
                boards.add(new UserBinder(client.getUserObjectId(), itemId));
            }
        }
        callback.onCompleted(boards);
    }
}
