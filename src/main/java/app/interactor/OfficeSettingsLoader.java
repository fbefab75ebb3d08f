package app.interactor;

import com.belrazo.util.Log;

import java.util.UUID;

import app.core.InteractorFactory;
import app.model2.BoardUser;
import app.model2.SsoOption;
import app.protocol.Request;
import app.protocol.Response;
import core.AppContext;

/**
 * Reads what a link or the signed-out app needs from an org: its SSO (office) settings, the board
 * member a view token stands for, and a copy of a user's access token.
 */
public class OfficeSettingsLoader {
    private static final String TAG = "OfficeSettingsLoader";

    /** The current org's SSO settings. */
    public void load(ResultCallback<SsoOption> callback) {
        InteractorFactory.getInstance().getNotificationInteractor().fetchSsoOption(callback);
    }

    /** The board member the view token of a board (at host) stands for. */
    public void readBoardMemberByAccessToken(String host, String viewToken, ResultCallback<BoardUser> callback) {
        Request req = new Request("READ_BOARD_BY_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setDomain(host);
        req.addDataItem("access_token", viewToken);
        Log.d(TAG, "readBoardMemberByAccessToken: req={}", req);
        AppContext.getSdkClient().sendRequest(req, (response, requestId) -> {
            if (callback == null || response.getStatus() == Response.ResponseStatus.PENDING) {
                return;
            }
            if (response.isSuccess()) {
                callback.onSuccess(new BoardUser(response.getData().getString("board_id"),
                        response.getData().getString("group_user_id")));
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    /** A new access token for the user of accessToken (at host). */
    public void duplicateUserToken(String host, String accessToken, ResultCallback<String> callback) {
        Request req = new Request("GET_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setDomain(host);
        req.addDataItem("access_token", accessToken);
        AppContext.getSdkClient().sendRequest(req, (response, requestId) -> {
            if (callback == null || response.getStatus() == Response.ResponseStatus.PENDING) {
                return;
            }
            if (response.isSuccess()) {
                callback.onSuccess(response.getData().getString("access_token"));
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }
}
