package app.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The server's answer to a request, or a change pushed to a subscription. Its body is the JSON
 * object {"request_id", "status", "code", "message", "data"}. A request may be answered more than
 * once: PENDING responses (with progress) first, then one SUCCESS or ERROR.
 */
public class Response {

    public enum ResponseStatus {
        SUCCESS,
        ERROR,
        PENDING
    }

    private final String requestId;
    private final ResponseStatus status;
    private final int errorCode;
    private final String errorMessage;
    private final JSONObject data;

    public Response(String requestId, ResponseStatus status, int errorCode, String errorMessage, JSONObject data) {
        this.requestId = requestId;
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage == null ? "" : errorMessage;
        this.data = data == null ? new JSONObject() : data;
    }

    /** A response read from its JSON body. */
    public Response(String json) {
        this(parse(json));
    }

    private Response(JSONObject body) {
        this(body.optString("request_id", null), statusOf(body.optString("status")), body.optInt("code"),
                body.optString("message"), body.optJSONObject("data"));
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    private static ResponseStatus statusOf(String name) {
        for (ResponseStatus s : ResponseStatus.values()) {
            if (s.name().equalsIgnoreCase(name)) {
                return s;
            }
        }
        return ResponseStatus.ERROR;
    }

    public static Response createPending(String requestId) {
        return new Response(requestId, ResponseStatus.PENDING, 0, "", null);
    }

    public static Response success(String requestId, JSONObject data) {
        return new Response(requestId, ResponseStatus.SUCCESS, 0, "", data);
    }

    public static Response error(String requestId, int code, String message) {
        return new Response(requestId, ResponseStatus.ERROR, code, message, null);
    }

    public String getRequestId() {
        return requestId;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == ResponseStatus.SUCCESS;
    }

    public boolean isSuccessful() {
        return isSuccess();
    }

    public boolean isOk() {
        return isSuccess();
    }

    /** The request was carried out. */
    public boolean isProcessed() {
        return isSuccess();
    }

    public boolean isPending() {
        return status == ResponseStatus.PENDING;
    }

    /** Not pending any more. */
    public boolean isFinished() {
        return !isPending();
    }

    /** The final answer arrived, success or error. */
    public boolean isCompleted() {
        return !isPending();
    }

    public boolean isFailed() {
        return status == ResponseStatus.ERROR;
    }

    public boolean isError() {
        return isFailed();
    }

    /** A LEAVE_MEET refused because the caller is no longer in the meet. */
    public boolean isAlreadyLeft() {
        return isFailed() && errorCode == 404;
    }

    public boolean hasContent() {
        return data.length() > 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return errorMessage;
    }

    public String getErrorDescription() {
        return errorMessage;
    }

    public ResponseData getData() {
        return new ResponseData(data);
    }

    public ResponseData getContent() {
        return getData();
    }

    /** The details an error carries (e.g. the board a failed request left behind). */
    public ResponseData getErrorData() {
        return getData();
    }

    /**
     * The ids under a key of the data. For "data": the data itself if it is a list, else the
     * ids of the one list it holds.
     */
    public String[] getStringArray(String key) {
        JSONArray array = data.optJSONArray(key);
        if (array == null && "data".equals(key)) {
            for (Iterator<String> it = data.keys(); it.hasNext() && array == null; ) {
                array = data.optJSONArray(it.next());
            }
        }
        if (array == null) {
            return new String[0];
        }
        String[] ids = new String[array.length()];
        for (int i = 0; i < ids.length; i++) {
            Object o = array.opt(i);
            ids[i] = o instanceof JSONObject ? ((JSONObject) o).optString("id") : String.valueOf(o);
        }
        return ids;
    }

    /** The JSON body. */
    public String getBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("request_id", requestId).put("status", status.name()).put("code", errorCode)
                    .put("message", errorMessage).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return body.toString();
    }

    public void close() {
    }

    @Override
    public String toString() {
        return "Response" + getBody();
    }
}
