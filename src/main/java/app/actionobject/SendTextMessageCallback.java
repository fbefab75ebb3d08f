/*
 * Receives the result of sendTextMessage; success and failure are only logged under the
 * presenter's tag.
 */
package app.actionobject;

import com.belrazo.util.Log;

import app.model2.Feed;

import app.interactor.ResultCallback;

class SendTextMessageCallback implements ResultCallback<Feed> {

    final AbsFlowDetailsPresenter presenter;

    SendTextMessageCallback(AbsFlowDetailsPresenter absFlowDetailsPresenter) {
        presenter = absFlowDetailsPresenter;
    }

    @Override
    public void onSuccess(Feed data) {
        Log.i("AbsFlowDetailsPresenter", "sendTextMessage success");
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e("AbsFlowDetailsPresenter", "sendTextMessage errorCode = {}, message = {}", errorCode, message);
    }
}
