package api;

/**
 * A transaction button press handed to the host app's transaction callback instead of the
 * server: which chat, transaction, step and action, the action's payload, and where and how long
 * the host may answer.
 */
public class ChatTabType {
    private final String binderId;
    private final String transactionId;
    private final String stepId;
    private final String actionId;
    private final String payload;
    private final String callbackUrl;
    private final long timeout;

    public ChatTabType(String binderId, String transactionId, String stepId, String actionId,
                       String payload, String callbackUrl, long timeout) {
        this.binderId = binderId;
        this.transactionId = transactionId;
        this.stepId = stepId;
        this.actionId = actionId;
        this.payload = payload;
        this.callbackUrl = callbackUrl;
        this.timeout = timeout;
    }

    public String getBinderId() { return binderId; }

    public String getTransactionId() { return transactionId; }

    public String getStepId() { return stepId; }

    public String getActionId() { return actionId; }

    public String getPayload() { return payload; }

    public String getCallbackUrl() { return callbackUrl; }

    public long getTimeout() { return timeout; }
}
