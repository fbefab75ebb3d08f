/*
 * Sends an AGENT_REQUEST_UPLOAD_RESOURCE request naming an entry and a destination board through
 * the shared SdkClient. The reply reaches the caller's callback through ApiCallbacks.wrap.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import core.AppContext;
import app.callbacks.ApiCallbacks;
import app.client.SdkClient;
import app.protocol.Request;
import app.model2.Agent;
import app.model2.BaseEntity;
import app.model2.Entry;
import app.util.StringUtils;

public class XeAgentInteractorImpl implements XeAgentInteractor {
    private static final String TAG = "XeAgentInteractorImpl";

    private SdkClient requestManager = AppContext.getSdkClient();
    private String requestId;
    private Map<String, Agent> binderMap = new HashMap<>();
    private BaseEntity agent;

    private void cancelRequest() {
        if (!StringUtils.isEmpty(requestId)) {
            requestManager.unsubscribe(requestId);
            requestId = null;
        }
    }

    @Override
    public void release() {
        cancelRequest();
    }

    @Override
    public void importEntryTo(Agent agent, Entry entry, String destBinderId, ResultCallback<Void> callback) {
        // Invalid input is only logged: no request is sent and the callback is never called.
        if (agent == null || entry == null) {
            Log.w(TAG, "<agent> or <entry> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(destBinderId)) {
            Log.w(TAG, "<destBinderId> cannot be empty!");
            return;
        }

        final Request req = new Request("AGENT_REQUEST_UPLOAD_RESOURCE");
        // The new id replaces any stored one without unsubscribing it, and a later release passes
        // this id to unsubscribe.
        requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        // The agent supplies both the binder id and the group id; the entry and the destination go
        // in as params.
        req.setBinderId(agent.getId());
        req.setGroupId(agent.getGroupId());
        req.addParam("board_id", destBinderId);
        req.addParam("entry_id", entry.getId());
        Log.i(TAG, "importEntryTo(), req={}", req);
        requestManager.sendRequest(req, ApiCallbacks.<Void>wrap(callback));
    }

    @Override
    public void setAgent(BaseEntity agent, XeAgentListener listener) {
        // Only the agent is stored; the listener is not kept.
        this.agent = agent;
    }
}
