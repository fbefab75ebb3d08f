package app.interactor;

import app.model2.Board;

import java.util.ArrayList;
import java.util.List;

/**
 * The server-side search of the user's boards: what to search (SearchCriteria), and one page of
 * results (SearchResponse of ListItems). SearchRequestManager runs it.
 */
public final class ListItems {

    private ListItems() {
    }

    /**
     * One match: a board (type "user_board"), or an object in one (type "comment", "file",
     * "todo"...: item is the object, binderInfo its board, position its place in the board).
     */
    public static class ListItem {
        private final String boardId;
        private final String name;
        private final String type;
        private final Object item;
        private final Board binderInfo;
        private final long position;

        public ListItem(String boardId, String name) {
            this(boardId, name, "user_board", null, null, 0);
        }

        public ListItem(String boardId, String name, String type, Object item, Board binderInfo, long position) {
            this.boardId = boardId;
            this.name = name;
            this.type = type;
            this.item = item;
            this.binderInfo = binderInfo;
            this.position = position;
        }

        public String getType() {
            return type;
        }

        /** The matched object, as the caller's type (a file, a to-do, a comment...). */
        @SuppressWarnings("unchecked")
        public <T> T getItem() {
            return (T) item;
        }

        /** The matched object: the object found in a board, or for a board match the user's entry of that board. */
        public Object getBaseObject() {
            if (item != null || !"user_board".equals(type)) {
                return item;
            }
            return new app.model2.UserBinder(core.AppContext.getSdkClient().getUserObjectId(), boardId);
        }

        public Board getBinderInfo() {
            return binderInfo;
        }

        public long getPosition() {
            return position;
        }

        public String boardId() {
            return boardId;
        }

        public String getBoardId() {
            return boardId;
        }

        public String getId() {
            return boardId;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return name;
        }

        @Override
        public String toString() {
            return "ListItem{boardId=" + boardId + ", name=" + name + "}";
        }
    }

    /** One page: the items kept, and how many boards the page searched. */
    public static class SearchResponse {
        private final List<ListItem> items;
        private final int searchedCount;

        public SearchResponse(List<ListItem> items, int searchedCount) {
            this.items = items;
            this.searchedCount = searchedCount;
        }

        public List<ListItem> items() {
            return items;
        }

        public List<ListItem> getItems() {
            return items;
        }

        public int searchedCount() {
            return searchedCount;
        }

        public int getCount() {
            return searchedCount;
        }
    }

    /**
     * What to search: the kind of objects (type, "timeline_boards" by default), the field the
     * keyword is matched in ("board_name", or "member" for member names), the categories
     * ("archived_boards" searches archived chats), templates only (flag), and the page.
     */
    public static class SearchCriteria {
        final String requestId;
        String type = "timeline_boards";
        String field = "board_name";
        String keyword = "";
        final List<String> categories = new ArrayList<>();
        boolean flag;
        int offset;
        int limit = 20;

        public SearchCriteria(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }

        public SearchCriteria type(String type) {
            // "member" names the field to match, not a kind of object.
            if ("member".equals(type)) {
                this.field = type;
            } else {
                this.type = type;
            }
            return this;
        }

        public SearchCriteria withType(String type) {
            return type(type);
        }

        public SearchCriteria field(String field) {
            this.field = field;
            return this;
        }

        public SearchCriteria keyword(String keyword) {
            this.keyword = keyword == null ? "" : keyword;
            return this;
        }

        public SearchCriteria withQuery(String keyword) {
            return keyword(keyword);
        }

        public SearchCriteria setKeyword(String keyword) {
            return keyword(keyword);
        }

        public SearchCriteria limit(int limit) {
            this.limit = limit;
            return this;
        }

        public SearchCriteria withLimit(int limit) {
            return limit(limit);
        }

        public SearchCriteria setLimit(int limit) {
            return limit(limit);
        }

        public SearchCriteria setCount(int limit) {
            return limit(limit);
        }

        public SearchCriteria offset(int offset) {
            this.offset = offset;
            return this;
        }

        public SearchCriteria withOffset(int offset) {
            return offset(offset);
        }

        public SearchCriteria setOffset(int offset) {
            return offset(offset);
        }

        public SearchCriteria addCategory(String category) {
            if ("member".equals(category)) {
                return type(category);
            }
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public SearchCriteria withCategory(String category) {
            return addCategory(category);
        }

        public SearchCriteria setCategory(String category) {
            return addCategory(category);
        }

        /** Search the flow templates only. */
        public SearchCriteria setFlag(boolean templates) {
            this.flag = templates;
            return this;
        }
    }

    /** The same criteria, its builder calls typed as Criteria. */
    public static class Criteria extends SearchCriteria {

        public Criteria(String requestId) {
            super(requestId);
        }

        @Override
        public Criteria setCategory(String category) {
            super.setCategory(category);
            return this;
        }

        @Override
        public Criteria addCategory(String category) {
            super.addCategory(category);
            return this;
        }

        @Override
        public Criteria setKeyword(String keyword) {
            super.setKeyword(keyword);
            return this;
        }

        @Override
        public Criteria setOffset(int offset) {
            super.setOffset(offset);
            return this;
        }

        @Override
        public Criteria setCount(int limit) {
            super.setCount(limit);
            return this;
        }
    }
}
