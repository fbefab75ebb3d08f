/*
 * Finishes a relation confirmation for ChannelPresenter. On success it sends the stored welcome
 * message to the returned board and then loads that board. On failure it forwards the error, but
 * only if a view is attached when the error arrives.
 */
package app.channel;

import app.interactor.ResultCallback;

class WelcomeMessageCallback implements ResultCallback<String> {
    final ChannelPresenter presenter;
    final String message;

    WelcomeMessageCallback(ChannelPresenter presenter, String message) {
        this.presenter = presenter;
        this.message = message;
    }

    @Override
    public void onCompleted(String boardId) {
        presenter.sendWelcomeMessage(boardId, message);
        presenter.fetchChannel(boardId);
    }

    @Override
    public void onError(int errorCode, String message) {
        if (presenter.view != null) {
            presenter.view.onError(errorCode, message);
        }
    }
}
