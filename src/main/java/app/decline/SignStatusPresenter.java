package app.decline;

import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.Submission;

/**
 * What a signature screen asks of its presenter: the chat (binder) of the request, and sending the
 * signature with the signer's name and title.
 */
public interface SignStatusPresenter {

    void sendSignature(String signature, String timestamp, Submission file,
                       String folderId, String lastName, String firstName, String legalTitle,
                       ResultCallback<Void> callback);

    void setBinder(Board request);

    Board getBinder();
}
