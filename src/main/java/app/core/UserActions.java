/*
 * Static helpers that run contact operations through a fresh TeamInteractor from
 * InteractorFactory. fetchContact translates failures through ErrorMapper before reporting them.
 * updateContact passes the caller's callback straight through, so its errors arrive untranslated.
 */
package app.core;

import app.model2.UserBinder;

import com.belrazo.meetsdk.ApiCallback;
import app.interactor.TeamInteractor;

import app.interactor.Callback2;

public class UserActions {
    public static void fetchContact(String orgId, final Callback2<UserBinder> callback) {
        // A new interactor is made for each call, so no state is shared between calls.
        TeamInteractor teamInteractor = InteractorFactory.getInstance().createTeamInteractor();
        teamInteractor.loadContact(orgId, new ApiCallback<UserBinder>() {

            @Override
            public void onCompleted(UserBinder user) {
                callback.onCompleted(user);
            }

            @Override
            public void onError(final int errorCode, final String msg) {
                // For example, a 404 from loadContact reaches the caller as 7 with its matching
                // message.
                int appErrorCode = ErrorMapper.mapErrorCode(errorCode);
                String appMsg = ErrorMapper.getErrorMessage(appErrorCode);
                callback.onError(appErrorCode, appMsg);
            }
        });
    }

    public static void updateContact(UserBinder contact, long frozenTill, final ApiCallback<Void> callback) {
        TeamInteractor teamInteractor = InteractorFactory.getInstance().createTeamInteractor();
        teamInteractor.updateContact(contact, frozenTill, callback);
    }
}
