/*
 * Ends the binder path of LinkResultCallback after confirmRelation: the returned string goes to
 * onSuccess as the conversation id, and errors map code 3000 to 200 and any other code to 100.
 * onLoadingDone always comes before either report, and a null callback silences both.
 */
package app.call.util;

import app.interactor.ResultCallback;

class TokenCallback implements ResultCallback<String> {
    final LinkResultCallback outer;
    final GroupJoinLinkHandler.GroupJoinCallback callback;

    TokenCallback(LinkResultCallback outer, GroupJoinLinkHandler.GroupJoinCallback callback) {
        this.outer = outer;
        this.callback = callback;
    }

    @Override
    public void onResult(String token) {
        if (this.callback != null) {
            this.callback.onLoadingDone();
            this.callback.onSuccess(token);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (this.callback != null) {
            this.callback.onLoadingDone();
            this.callback.onError(errorCode == 3000 ? 200 : 100);
        }
    }
}
