/*
 * The work runs as two nested asynchronous calls on UserBinderInteractorImpl, createBinderByName
 * and then inviteMembers2. The interactor lives only between initialize and cleanup, so
 * inviteMembers has to come after initialize. The view may be detached or cleared while either
 * call is running, and every result reaches it through notifyCreated or notifyError, which drop
 * the result when no view is attached.
 */
package chatcreation;

import app.call.util.FeedIdCollector;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.model2.UserBinder;

import com.belrazo.util.Log;

import contact.ContactInfo;

import invite.InviteRequest;

import java.util.List;

/**
 * Creates the chat first, then invites the contacts as members (access type 200, as the other
 * invite callers send). The view hears of the chat only once the invitations went through; an
 * error at either step goes to the view's onError.
 */
public class ChatCreationPresenterImpl implements ChatCreationPresenter {

    private static final String TAG = "ChatCreationPresenter";
    private ChatCreationView view;
    private UserBinderInteractorImpl binderInteractor;

    @Override
    public void initialize(Void data) {
        binderInteractor = new UserBinderInteractorImpl();
    }

    @Override
    public void attachView(ChatCreationView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
        binderInteractor = null;
    }

    @Override
    public void inviteMembers(String name, List<ContactInfo> contacts) {
        // Before initialize or after cleanup there is no interactor, so the request is dropped and
        // the view hears nothing.
        if (binderInteractor == null) {
            return;
        }
        binderInteractor.createBinderByName(name, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                InviteRequest request = FeedIdCollector.collectFeedIds(contacts);
                // When no invite request comes back, or cleanup ran while the chat was being
                // created, the chat is reported as created with nobody invited.
                if (request == null || binderInteractor == null) {
                    notifyCreated(binder);
                    return;
                }
                // The chat already exists by the time this call runs, so a failed invite reports
                // onError while the new chat stays in place.
                binderInteractor.inviteMembers2(binder, request, 200, null, false, false,
                        new ResultCallback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                notifyCreated(binder);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "inviteMembers: errorCode={}, message={}", errorCode, message);
                                notifyError(errorCode, message);
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createBinder: errorCode={}, message={}", errorCode, message);
                notifyError(errorCode, message);
            }
        });
    }

    private void notifyCreated(UserBinder binder) {
        // A result that arrives after detachView or cleanup is dropped without notice.
        if (view != null) {
            view.onBinderCreated(binder);
        }
    }

    private void notifyError(int errorCode, String message) {
        if (view != null) {
            view.onError(errorCode, message);
        }
    }
}
