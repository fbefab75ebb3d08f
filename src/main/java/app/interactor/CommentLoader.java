/*
 * Two asynchronous board operations, each answering through its callback: copying a transaction to
 * a board for given users, and attaching a document to a transaction, which yields binder
 * references.
 */
package app.interactor;

import app.model2.Board;
import app.model2.BinderReference;
import app.model2.Document2;
import app.model2.Transaction;
import app.model2.User;

import java.util.List;

public interface CommentLoader {
    void copyTransactionTo(Transaction transaction, Board binder, List<User> users, boolean suppressUserActivity, long reminderTime, ResultCallback<Transaction> callback);

    void addAttachmentTo(Board binder, Transaction transaction, Document2 fileObject, int source, String feedName, ResultCallback<List<BinderReference>> callback);
}
