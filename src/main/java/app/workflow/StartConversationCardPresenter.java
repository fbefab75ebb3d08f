/*
 * Confirms a user relation and turns the conversation it yields into a Binder2 for the view.
 * setBinder must run first, because it creates the interactor that createConversation needs;
 * cancelRequests resets and clears it. createConversation shows progress, confirms the relation
 * and loads the binder with the returned chat id, so progress stays visible across both requests.
 * Each callback checks view first, so results that arrive after detachView or attachView(null) are
 * dropped.
 */
package app.workflow;

import core.AppContext;
import app.call.util.AppHelper;
import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;
import app.model2.Binder2;
import app.model2.BinderInfo;
import app.model2.UserBinder;
import app.mvp.Presenter;

import com.belrazo.util.Log;

public class StartConversationCardPresenter implements Presenter<StartConversationCardView, BinderInfo> {
    private UserRelationInteractorImpl manager;
    private StartConversationCardView view;
    private BinderInfo binder;

    private void queryBinder(String chatId) {
        Log.i("StartConversationCardContract.Presenter", "queryBinder:chatID=" + chatId);
        InteractorFactory.getInstance().createTeamInteractor().loadBinder(chatId, new ResultCallback<UserBinder>() {
            @Override // app.interactor.ResultCallback
            public void onCompleted(UserBinder userBinder) {
                if (StartConversationCardPresenter.this.view != null) {
                    // loadBinder answers the user's binder (UserBinder); the view takes its board
                    Binder2 binder2 = new Binder2();
                    // Falls back to the chat id when no UserBinder comes back. Example: a null
                    // result for chat id X gives a binder whose object id is X.
                    binder2.setObjectId(userBinder != null ? userBinder.getBoardId() : chatId);
                    StartConversationCardPresenter.this.view.onBinderReady(binder2);
                    // Progress is hidden only after the binder has been delivered, and it is
                    // hidden on the error path too.
                    StartConversationCardPresenter.this.view.hideProgress();
                }
            }

            @Override // app.interactor.ResultCallback
            public void onError(int i, String message) {
                if (StartConversationCardPresenter.this.view != null) {
                    StartConversationCardPresenter.this.view.hideProgress();
                }
            }
        });
    }

    @Override // app.mvp.Presenter
    public void cancelRequests() {
        UserRelationInteractorImpl userRelationInteractorImpl = this.manager;
        if (userRelationInteractorImpl != null) {
            userRelationInteractorImpl.reset();
            // Clearing the field makes createConversation return silently until setBinder runs
            // again.
            this.manager = null;
        }
    }

    @Override // app.mvp.Presenter
    public void detachView() {
        this.view = null;
    }

    public void createConversation(BinderInfo binderInfo) {
        if (this.manager == null) {
            // This returns before showProgress, so no progress is shown when there is no
            // interactor.
            return;
        }
        StartConversationCardView currentView = this.view;
        if (currentView != null) {
            currentView.showProgress();
        }
        // A successful confirm links to queryBinder only through the chat id; a failure shows an
        // alert, ends progress and loads nothing.
        this.manager.confirmRelation(binderInfo, AppHelper.getInvitationMessage(), false, new ResultCallback<String>() {
            @Override // app.interactor.ResultCallback
            public void onCompleted(String chatId) {
                StartConversationCardPresenter.this.queryBinder(chatId);
            }

            @Override // app.interactor.ResultCallback
            public void onError(int i, String message) {
                if (StartConversationCardPresenter.this.view != null) {
                    StartConversationCardPresenter.this.view.showAlert();
                    StartConversationCardPresenter.this.view.hideProgress();
                }
            }
        });
    }

    public void setBinder(BinderInfo binderInfo) {
        this.binder = binderInfo;
        this.manager = new UserRelationInteractorImpl();
        // Replaces any earlier interactor and starts its request with the SDK client and a null
        // second argument.
        this.manager.sendRequest(AppContext.getSdkClient(), null);
    }

    public void attachView(StartConversationCardView view) {
        this.view = view;
    }
}
