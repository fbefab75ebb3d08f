package search;

import java.util.List;

import app.interactor.BizGroupInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.GroupMember;

/**
 * Looks up the org's members on the server by a keyword (a name, an email or a phone number).
 */
public class UserSearch {
    private static final UserSearch INSTANCE = new UserSearch();
    /** At most this many members come back. */
    private static final int LIMIT = 200;

    public static UserSearch getInstance() {
        return INSTANCE;
    }

    public void searchUsers(String keyword, ResultCallback<List<GroupMember>> callback) {
        new BizGroupInteractorImpl().searchGroupMembersByKeyword(null, keyword, 0, LIMIT, callback);
    }
}
