/*
 * Requests a user's small avatar through AvatarUtil for a user built from an org id and a user id,
 * then passes the result to a Callback2. On success the caller gets the downloaded path; on
 * failure it gets an error code and message translated by ErrorMapper. Progress events are
 * dropped.
 */
package app.core;

import com.belrazo.util.Log;

import app.model2.BaseObject;
import app.model2.User;

import app.util2.AvatarUtil;

import app.interactor.Callback2;

public class AvatarFetcher {
    private final static String TAG = "e";

    public static void fetchAvatar2(String org, String uid, final Callback2<String> callback) {
        Log.i(TAG, "fetchAvatar() called");

        User user = new User(org, uid);
        AvatarUtil.loadAvatarSmall(user, new BaseObject.Callback(){

            @Override
            public void onProgress(String id, long total, long progress) {
                // progress is not reported to the caller
            }

            @Override
            public void onCompleted(String orgId, String path) {
                Log.i("OnDownloadListener", "fetchAvatar() onComplete(): path = {}", path);
                callback.onCompleted(path);
            }

            @Override
            public void onError(String id, int errorCode, String msg) {
                Log.e("OnDownloadListener", "fetchAvatar(): onError() called with: errorCode = {}, message = {}", errorCode, msg);
                // The raw download code becomes an app code with its fixed message; for example
                // 408 maps to 5, which is reported as "Request timeout".
                int appErrorCode = ErrorMapper.mapErrorCode(errorCode);
                String appMsg = ErrorMapper.getErrorMessage(appErrorCode);
                callback.onError(appErrorCode, appMsg);
            }
        });
    }
}
