/*
 * Signs in through MepClientInternal.loginWithCredentials and turns its ResultCallback answer into
 * the two-method Callback that the caller listens on; the Activity held by the constructor is not
 * used by login.
 */
package app.files;

import android.app.Activity;

import com.belrazo.util.Log;

import app.interactor.ResultCallback;
import app.res.MepClientInternal;

/**
 * Signs a new account in right after sign-up, with the email (type 100) or phone number (type
 * 300) and password it was created with.
 */
public class FilesView {
    private static final String TAG = "FilesView";

    public interface Callback {
        void onSuccess();

        void onError(String errTitle, String errDescription, String errMessage, int pageIndexToShow);
    }

    private final Activity activity;

    public FilesView(Activity activity) {
        this.activity = activity;
    }

    /**
     * type is only logged and is not sent: the credentials call gets only domain, account and
     * password. On failure the error code is dropped, and the message arrives as errMessage with a
     * null title, a null description and page index 0.
     */
    public void login(String domain, String account, String password, int type, final Callback callback) {
        Log.d(TAG, "login: domain={}, type={}", domain, type);
        MepClientInternal.loginWithCredentials(domain, account, password, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(null, null, message, 0);
            }
        });
    }
}
