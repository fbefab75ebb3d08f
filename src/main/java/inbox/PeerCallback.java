/*
 * Reports the result of creating a local board to the presenter's view: success shows the returned
 * group, an error shows its message, and both are skipped once the view is detached.
 */
package inbox;

import app.interactor.ResultCallback;

class PeerCallback implements ResultCallback<String> {
    final InboxEntryPresenter presenter;

    PeerCallback(InboxEntryPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSuccess(String groupId) {
        if (presenter.view != null) {
            presenter.view.showPeer(groupId);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (presenter.view != null) {
            presenter.view.showError(errorMessage);
        }
    }
}
