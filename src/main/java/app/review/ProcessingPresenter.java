/*
 * Shows how far the process manager has got with its actions. init fetches the process manager and
 * the transaction manager. attachView registers for progress and change events and loads the
 * counts once, and each progress callback posts new counts to the main looper. release unregisters
 * both listeners; detachView only drops the view.
 */
package app.review;

import app.chat.transaction.ProcessManager;

import app.workspace.ChangeListener;
import app.workspace.MepCoreManager;
import app.workspace.TransactionManager;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

import java.util.Collection;

import app.model2.FormWidget;

public class ProcessingPresenter implements ProcessingContract, ProcessManager.ResultListener, ChangeListener<FormWidget> {

    private static final String TAG = "d";

    private ProcessingView2 view;
    private ProcessManager processor;
    private TransactionManager session;

    public ProcessingPresenter() {

    }

    private void dispatchInfo(int total, int done, int pending) {
        if (view != null)
            view.showProcessingInfo(total, done ,pending);
    }

    private void loadProcessingInfo() {
        Log.d(TAG,"getProcessingInfo");

        // countActions is read as [total, done, pending].
        int[] status = processor.countActions();
        int total = status[0];
        int done = status[1];
        int pending = status[2];

        // When done plus pending equals total, the view gets zeros: 5 total, 3 done and 2 pending
        // shows 0, 0, 0, while 5, 2, 1 is shown as is.
        if (total == (done + pending)) {
            if (view != null)
                view.showProcessingInfo(0,0,0);
        } else {
            if (view != null)
                view.showProcessingInfo(total, done ,pending);
        }
    }

    /**
     * Change events are received but need no action.
     */
    @Override
    public void onItemsDeleted(Collection<FormWidget> items) {

    }

    @Override
    public void onItemsUpdated(Collection<FormWidget> items) {

    }

    @Override
    public void onItemsCreated(Collection<FormWidget> items) {

    }

    @Override
    public void onProgress(final int total, int done, int pending) {

        Log.d(TAG,"onProcessResult");
        // Posted to the main looper so the view is updated on the UI thread; these counts skip the
        // zeroing rule in loadProcessingInfo.
        new Handler(Looper.getMainLooper()).post(() -> dispatchInfo(total, done ,pending));
    }

    @Override
    public void init(Void param) {
        processor = ProcessManager.getInstance();
        session = MepCoreManager.getInstance().getTransactionManager();
    }

    @Override
    public void release() {
        if (processor != null)
            processor.removeResultListener(this);
        if (session != null)
            session.removeOrgListener(this);
    }

    @Override
    public void refreshProcessingInfo() {
        loadProcessingInfo();
    }

    @Override
    public void cancelProcessing() {
        if (processor != null)
            processor.processPending();
    }

    @Override
    public void attachView(ProcessingView2 v) {
        view = v;
        if (session != null)
            session.addOrgListener(this);
        if (processor  != null)
            processor.addResultListener(this);
        // Needs init to have run first, since processor is used here without a null check.
        loadProcessingInfo();
    }

    @Override
    public void detachView() {
        view = null;
    }


}
