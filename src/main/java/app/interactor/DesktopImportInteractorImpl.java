/*
 * Sends an IMPORT_FILES request on the user's board that names the desktop, its picked file ids
 * and the target binder and folder, and relays the final outcome to the callback. init must run
 * first to fetch the SDK client. release drops the client and the user, after which importFiles
 * fails at once with error 400.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.UUID;

import app.client.SdkClient;
import app.model2.ImportEntry;
import app.model2.ImportTarget;
import app.model2.User;
import app.protocol.Request;
import app.protocol.Response;
import core.AppContext;

/**
 * Asks the server to copy the picked desktop files into the target binder's folder (IMPORT_FILES on
 * the user's board); the server's answer is the result.
 */
public class DesktopImportInteractorImpl implements DesktopImportInteractor {
    private static final String TAG = "DesktopImportInteractor";

    private SdkClient sdk;
    private User user;

    @Override
    public void init(User user, Object options) {
        this.user = user;
        this.sdk = AppContext.getSdkClient();
    }

    @Override
    public void importFiles(ImportEntry entry, ImportTarget target, String userBoardId, final ResultCallback<Void> callback) {
        // Before init, after release, or with a missing entry or target, nothing is sent and the
        // callback gets code 400 straight away.
        if (sdk == null || entry == null || target == null) {
            if (callback != null) {
                callback.onError(400, "not initialized");
            }
            return;
        }
        Request req = new Request("IMPORT_FILES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userBoardId);
        req.addParam("desktop_id", entry.getDesktopId());
        req.addParam("file_ids", entry.getFileIds());
        req.addParam("binder_id", target.getBinderId());
        req.addParam("folder_id", target.getFolderId());
        // user_id is added only when init was given a user.
        if (user != null) {
            req.addParam("user_id", user.getId());
        }
        Log.d(TAG, "importFiles: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            // Pending responses are skipped, so the callback hears only the final result.
            if (response.getStatus() == Response.ResponseStatus.PENDING || callback == null) {
                return;
            }
            if (response.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    @Override
    public void release() {
        sdk = null;
        user = null;
    }
}
