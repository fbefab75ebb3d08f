/*
 * Tears down the user audit-log subscription of a shared singleton. cleanup sends
 * UNSUBSCRIBE_USER_AUDIT_LOG, drops the SDK subscription and clears the id.
 */
package app.interactor;

import com.belrazo.util.Log;

import core.AppContext;
import app.client.SdkClient;
import app.protocol.Request;
import app.util.StringUtils;

/**
 * The implementation of {@link AuditLogInteractor}.
 */
public class AuditLogInteractorImpl implements AuditLogInteractor {

    private static final String TAG = "AuditLogInteractorImpl";

    private String subscriptionId;
    private SdkClient sdk = AppContext.getSdk();

    /**
     * Holder idiom: INSTANCE is created by JVM class initialisation on the first getInstance call.
     */
    private static class Holder {
        public static final AuditLogInteractor INSTANCE = new AuditLogInteractorImpl();
    }

    public static AuditLogInteractor getInstance() {
        return Holder.INSTANCE;
    }

    public AuditLogInteractorImpl() {
    }

    @Override
    public void cleanup() {
        // A null or empty id means there is nothing to tear down. Clearing the id afterwards makes
        // repeat calls no-ops.
        if (!StringUtils.isEmpty(subscriptionId)) {
            Log.i(TAG, "cleanup");

            Request req = new Request("UNSUBSCRIBE_USER_AUDIT_LOG");
            // The subscription id doubles as the request id, and the request is sent without a
            // callback.
            req.setRequestId(subscriptionId);
            req.setObjectId(sdk.getUserObjectId());
            sdk.sendRequest(req, null);

            sdk.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }
}
