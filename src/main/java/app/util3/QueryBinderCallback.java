/*
 * Handles the binder lookup made before a local-board sync. On success it picks the first member
 * who is not the signed-in user and looks up an existing private chat with them. If a chat is
 * found, its id is written into the pending request as board_id. Each success path then runs
 * applyNotificationSettings, which may apply default levels before onDone sends the request, while
 * a lookup error goes straight to onDone.
 */
package app.util3;

import com.belrazo.util.Log;

import java.util.Iterator;

import app.protocol.Request;
import app.interactor.BinderTransactionService;
import app.interactor.ResultCallback;
import app.model2.BoardUser;
import app.model2.UserBinder;

class QueryBinderCallback implements ResultCallback<UserBinder> {
    final Runnable onDone;
    final Request request;
    final BinderTransactionService binderService;

    QueryBinderCallback(BinderTransactionService binderService, Runnable onDone, Request request) {
        this.binderService = binderService;
        this.onDone = onDone;
        this.request = request;
    }

    @Override
    public void onSuccess(final UserBinder binder) {
        Log.d("LocalBoardUtils", "queryBinder: success==" + binder);
        // Deferred so that every branch below finishes through the same step, with the binder
        // exactly as received.
        Runnable untilDone = () -> this.applyNotificationSettings(binder, this.binderService, this.onDone);
        if (binder != null) {
            Iterator<BoardUser> iterator = binder.getInnerBoard().getUsers().iterator();
            BoardUser user = null;

            while (iterator.hasNext()) {
                BoardUser member = iterator.next();
                // Takes the first member in iteration order who is not the signed-in user; on a
                // two-person board that is the peer.
                if (!member.isSignedInUser()) {
                    user = member;
                    break;
                }
            }

            if (user != null) {
                LocalBoardUtils.findPrivateChat(user, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        if (binder != null) {
                            Log.d("LocalBoardUtils", "syncLocalBoard: chat {} already existing.", binder.getBoardId());
                            // Adds the existing chat's id to the request as board_id before the
                            // request is sent.
                            QueryBinderCallback.this.request.put("board_id", binder.getBoardId());
                        }

                        untilDone.run();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e("LocalBoardUtils", "findExistPrivateChat: errorCode={}, message={}", errorCode, errorMessage);
                        // A failed chat lookup is only logged, and the sync goes ahead with the
                        // request unchanged.
                        untilDone.run();
                    }
                });
            } else {
                untilDone.run();
            }
        } else {
            untilDone.run();
        }

    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e("LocalBoardUtils", "queryBinder: errorCode={}, message={}", errorCode, errorMessage);
        // Without a binder no notification defaults are applied, and the request is sent as built.
        this.onDone.run();
    }

    private void applyNotificationSettings(UserBinder binder, BinderTransactionService binderService, Runnable runnable) {
        // Applies defaults only when access is granted and no push notification level is set.
        // applyDefaultNotificationLevel's callback then continues the chain.
        if (BoardAccessChecker.hasAccess(binder) && !binder.hasPushNotificationLevel()) {
            binderService.applyDefaultNotificationLevel(binder, new DefaultNotificationCallback(this, runnable));
        } else {
            if (binder == null) {
                Log.w("LocalBoardUtils", "queryBinder: invalid board id!");
            } else if (binder.hasPushNotificationLevel()) {
                Log.d("LocalBoardUtils", "queryBinder: set notification level manually");
            }

            // Runs directly when the defaults are skipped; otherwise DefaultNotificationCallback
            // runs it once the apply call reports either success or error.
            runnable.run();
        }

    }
}
