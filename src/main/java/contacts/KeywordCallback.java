package contacts;

import app.workspace.GroupStore;

/**
 * A contact search result handler that remembers the keyword and the contact type it was asked
 * with, so a result can be checked against the current search.
 */
abstract class KeywordCallback implements GroupStore.UsersCallback {
    final String keyword;
    final ContactType type;

    KeywordCallback(String keyword, ContactType type) {
        this.keyword = keyword;
        this.type = type;
    }
}
