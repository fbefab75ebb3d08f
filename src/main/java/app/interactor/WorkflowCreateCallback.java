/*
 * Finishes the workflow step of board creation by handing the created binder to the original
 * callback. Success and error both report success with the binder, and the error is logged.
 */
package app.interactor;

import com.belrazo.util.Log;

import app.model2.UserBinder;
import app.model2.Workflow;

class WorkflowCreateCallback implements ResultCallback<Workflow> {
    final UserBinderInteractorImpl interactor;
    final ResultCallback callback;
    final UserBinder binder;

    WorkflowCreateCallback(UserBinderInteractorImpl interactor, ResultCallback callback, UserBinder binder) {
        this.interactor = interactor;
        this.callback = callback;
        this.binder = binder;
    }

    @Override
    public void onSuccess(Workflow workflow) {
        Log.d("UserBindersInteractorImpl", "createWorkflow: success");
        if (callback != null) {
            callback.onSuccess(binder);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // The board already exists at this point, so a workflow error is only logged and the
        // binder is still returned.
        Log.e("UserBindersInteractorImpl", "createWorkflow: errorCode={}, message={}", errorCode, errorMessage);
        if (callback != null) {
            callback.onSuccess(binder);
        }
    }
}
