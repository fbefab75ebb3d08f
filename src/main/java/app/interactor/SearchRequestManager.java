package app.interactor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.client.SdkClient;
import app.model2.Board;
import app.model2.User;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import com.belrazo.util.Log;
import model.BinderComment;

/**
 * Runs the searches of the user's boards (chats, flows) and of the org's flow templates page by page: a page takes the
 * user's boards (the archived ones for the "archived_boards" category; the org's flow templates for a templates
 * search) from the server, newest first, looks at `limit` of them from `offset` on, and keeps those whose name, or a member's name
 * for the "member" field, contains the keyword; for the "comment" type, the messages of those boards
 * that contain it. A cancelled request id gets no answer.
 */
public class SearchRequestManager {
    private static final String TAG = "SearchRequestManager";

    private final Set<String> cancelled = new HashSet<>();

    public void cancel(String requestId) {
        if (requestId != null && !requestId.isEmpty()) {
            cancelled.add(requestId);
        }
    }

    public void search(ListItems.SearchCriteria criteria, ResultCallback<ListItems.SearchResponse> callback) {
        final String requestId = criteria.getRequestId();
        cancelled.remove(requestId);
        boolean archived = criteria.categories.contains("archived_boards");
        final boolean templates = criteria.flag;
        Request request = new Request(templates ? "LIST_WORKFLOW_TEMPLATES"
                : archived ? "READ_ARCHIVED_USERBOARD_BY_PAGINATION" : "READ_USERBOARD_BY_PAGINATION");
        request.setRequestId(requestId);
        final String keyword = criteria.keyword.trim().toLowerCase(Locale.ROOT);
        final boolean byMember = "member".equals(criteria.field);
        final int offset = criteria.offset;
        final int limit = criteria.limit;
        // "comment" searches the messages of the boards instead of the boards.
        final boolean messages = "comment".equals(criteria.type);
        Log.d(TAG, "search: keyword={}, field={}, offset={}, limit={}", keyword, criteria.field, offset, limit);
        SdkClient.getInstance().sendRequest(request, (response, id) -> {
            if (cancelled.remove(requestId) || callback == null) {
                return;
            }
            if (response == null || !response.isSuccess()) {
                callback.onError(response == null ? -1 : response.getErrorCode(), response == null ? null : response.getErrorMessage());
                return;
            }
            List<ResponseData> boards = response.getData().getList(templates ? "workflow_templates" : "boards");
            List<ListItems.ListItem> items = new ArrayList<>();
            int end = Math.min(boards.size(), offset + limit);
            for (int i = offset; i < end; i++) {
                ResponseData board = boards.get(i);
                // a template is its entry in the org's list, as the library reads it
                String boardId = board.getString(templates ? "id" : "board_id");
                if (boardId == null || boardId.isEmpty()) {
                    boardId = board.getString("id");
                }
                String name = board.getString("name");
                if (messages) {
                    addMatchingMessages(boardId, name, keyword, items);
                    continue;
                }
                boolean matched = byMember ? memberMatches(boardId, keyword) : contains(name, keyword);
                if (matched) {
                    items.add(new ListItems.ListItem(boardId, name));
                }
            }
            callback.onSuccess(new ListItems.SearchResponse(items, Math.max(0, end - offset)));
        });
    }

    private static boolean contains(String text, String keyword) {
        return text != null && !keyword.isEmpty() && text.toLowerCase(Locale.ROOT).contains(keyword);
    }

    /** The board's messages that have the keyword in their text, newest last. */
    private static void addMatchingMessages(String boardId, String name, String keyword, List<ListItems.ListItem> into) {
        Request request = new Request("RETRIEVE_LIST");
        request.setObjectId(boardId);
        request.put("property", "comments");
        Response response = SdkClient.getInstance().sendRequest(request, null);
        if (response == null || !response.isSuccess()) {
            return;
        }
        for (ResponseData comment : response.getData().getList("comments")) {
            String text = comment.getString("text");
            if (contains(text, keyword)) {
                BinderComment found = new BinderComment(new User(comment.getString("user_id"), null),
                        comment.getLong("created_time"), text);
                into.add(new ListItems.ListItem(boardId, name, "comment", found, new Board(boardId), comment.getLong("sequence")));
            }
        }
    }

    /** Some member of the board has the keyword in the name, email or phone number. */
    private static boolean memberMatches(String boardId, String keyword) {
        Request request = new Request("RETRIEVE_LIST");
        request.setObjectId(boardId);
        request.put("property", "users");
        Response response = SdkClient.getInstance().sendRequest(request, null);
        if (response == null || !response.isSuccess()) {
            return false;
        }
        for (ResponseData user : response.getData().getList("users")) {
            if (contains(user.getString("name"), keyword) || contains(user.getString("first_name") + " " + user.getString("last_name"), keyword)
                    || contains(user.getString("email"), keyword) || contains(user.getString("phone_number"), keyword)) {
                return true;
            }
        }
        return false;
    }
}
