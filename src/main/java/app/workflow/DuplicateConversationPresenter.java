/*
 * Chains two asynchronous calls: duplicateBinder2 copies the binder, and its success callback
 * invites the contacts' feed ids to the copy through a BinderController on the copy's board. The
 * view hears onBinderLoaded only after both succeed, or straight after the copy when there is
 * nobody to invite; a failure in either step goes to onError. initService must run before
 * lookupConversation, since binderService is only set there.
 */
package app.workflow;

import java.util.List;

import app.call.util.FeedIdCollector;
import app.core.InteractorFactory;
import app.interactor.BinderController;
import app.interactor.BinderTransactionService;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.UserBinder;
import app.mvp.Presenter;
import com.belrazo.util.Log;
import contact.ContactInfo;
import invite.InviteRequest;

/**
 * Duplicates a conversation under a new name, then invites the picked contacts to the copy. The
 * screen gets the copy (onBinderLoaded) or the error of whichever step failed.
 */
public class DuplicateConversationPresenter implements Presenter<MemberListListener, Void> {
    private static final String TAG = "DuplicateConversationPresenter";

    /**
     * Null until initService is called.
     */
    private BinderTransactionService binderService;
    private MemberListListener view;

    /** The service the copy is made with; null takes the app's one. */
    public void initService(BinderTransactionService service) {
        binderService = service != null ? service : InteractorFactory.getInstance().getTransactionService();
    }

    @Override
    public void attachView(MemberListListener view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    public void lookupConversation(UserBinder binder, String name, List<ContactInfo> contacts) {
        binderService.duplicateBinder2(binder, name, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder copy) {
                InviteRequest request = FeedIdCollector.collectFeedIds(contacts);
                // No copy, or no invite request (nobody to add), skips the invite and reports the
                // copy, possibly null, at once.
                if (copy == null || request == null) {
                    onDuplicated(copy);
                    return;
                }
                // The invite targets a Board made from the copy's board id, not the original
                // conversation.
                new BinderController(new Board(copy.getBoardId())).inviteMembers(request, 200, null, false, false, true,
                        new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                onDuplicated(copy);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.w(TAG, "invite to the copy failed: {} {}", errorCode, message);
                                // A failed invite reports only the error; the copy made by the
                                // first step is not passed on.
                                if (view != null) {
                                    view.onError(errorCode, message);
                                }
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String message) {
                // Callbacks can land after detachView, so every path checks view for null before
                // reporting.
                if (view != null) {
                    view.onError(errorCode, message);
                }
            }
        });
    }

    private void onDuplicated(UserBinder copy) {
        if (view != null) {
            view.onBinderLoaded(copy);
        }
    }
}
