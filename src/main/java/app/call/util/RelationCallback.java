/*
 * Ends the internal-organization path of LinkResultCallback: a started relation conversation
 * reports its board id as success, and a failure maps code 3000 to 200 and any other code to 100.
 * Both outcomes call onLoadingDone first, and neither reports anything when the callback is null.
 */
package app.call.util;

import app.model2.UserBinder;
import app.interactor.ResultCallback;

class RelationCallback implements ResultCallback<UserBinder> {
    final LinkResultCallback outer;
    final GroupJoinLinkHandler.GroupJoinCallback callback;

    RelationCallback(LinkResultCallback outer, GroupJoinLinkHandler.GroupJoinCallback callback) {
        this.outer = outer;
        this.callback = callback;
    }

    @Override
    public void onResult(UserBinder userBinder) {
        if (this.callback != null) {
            this.callback.onLoadingDone();
            this.callback.onSuccess(userBinder.getBoardId());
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
