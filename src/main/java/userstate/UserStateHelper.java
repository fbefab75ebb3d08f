/*
 * Keeps the signed-in user's office-hour state in AppContext's user state: refresh fetches the
 * status from the group manager and posts it, and clear posts null.
 */
package userstate;

import app.interactor.ResultCallback;
import app.workspace.MepCoreManager;
import com.belrazo.util.Log;
import core.AppContext;

/**
 * The signed-in user's office-hour state (AppContext.getUserState()): read again after sign-in,
 * cleared at sign-out.
 */
public final class UserStateHelper {
    private static final UserStateHelper INSTANCE = new UserStateHelper();

    private UserStateHelper() {
    }

    public static UserStateHelper getInstance() {
        return INSTANCE;
    }

    public void refresh() {
        MepCoreManager.getInstance().getGroupManager().fetchOfficeHour(new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer status) {
                // Posting lets this callback run off the main thread.
                AppContext.getInstance().getUserState().postValue(status);
            }

            @Override
            public void onError(int errorCode, String message) {
                // On failure the previously posted state stays as it was.
                Log.e("UserStateHelper", "refresh: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    public void clear() {
        // Observers get null here, so they must handle a missing state.
        AppContext.getInstance().getUserState().postValue(null);
    }
}
