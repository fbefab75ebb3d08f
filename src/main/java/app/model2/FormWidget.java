/*
 * A transaction bound to a UserBinder form: its board id, version and expiry all come from the
 * form, and submitStep sends the step's primary action to the server. getValues parses the
 * transaction data as a JSON array of objects and flattens every field value into a cached array,
 * skipping id and amount_color. Equality adds the form's board id to the base comparison, and
 * hashCode mixes the same two parts.
 */
package app.model2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.protocol.Request;
import app.protocol.Response;
import app.client.SdkClient;
import app.interactor.ResultCallback;

public final class FormWidget extends Transaction2 {

    /**
     * Matched case-insensitively, so "ID" or "Amount_Color" are skipped too.
     */
    private static final String[] IGNORED_KEYS = {"id", "amount_color"};

    private final UserBinder form;
    private final String tag = FormWidget.class.getSimpleName();
    private String[] values;

    private FormWidget(String boardId, String transId, UserBinder form) {
        super(boardId, transId);
        this.form = form;
    }

    static FormWidget create(UserBinder form, String transId) {
        // The transaction's board id is taken from the form's inner board id, while getBoardId
        // reports the form's board id.
        return new FormWidget(form.getInnerBoardId(), transId, form);
    }

    public String[] getValues() {
        // A parse failure leaves values null, so the method returns null and tries again on the
        // next call; a successful parse, even of an empty array, is kept for good.
        if (values == null) {
            try {
                List<String> list = new LinkedList<>();
                JSONArray data = new JSONArray(getData());
                // put into list
                for (int i = 0, size = data.length(); i < size; i++) {
                    JSONObject obj = data.getJSONObject(i);
                    Iterator<String> keys = obj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!isIgnoredKey(key)) {
                            // For [{"id":1,"name":"a","qty":2}] this yields "a" and "2", in the
                            // object's key iteration order.
                            list.add(obj.get(key).toString());
                        }
                    }
                }
                values = list.toArray(new String[0]);
            } catch (Exception e) {
                Log.w(tag, "Malformed listview, {}", getData());
            }
        }
        return values;
    }

    private static boolean isIgnoredKey(String key) {
        for (String ignored : IGNORED_KEYS) {
            if (ignored.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRemoved() {
        return isDeleted();
    }

    /** Its start time (if it has one) has come. */
    public boolean isStarted() {
        long startTime = getStartTime();
        // A start time of 0 or any past value counts as started.
        return startTime <= System.currentTimeMillis();
    }

    public int getFormVersion() {
        return form.getFeedUnreadCount();
    }

    public UserBinder getForm() {
        return form;
    }

    public boolean isExpired() {
        // True when the form was last accessed no later than this transaction's time; for example,
        // accessed 100 and time 150 gives true.
        return form.getAccessedTime() <= getTime();
    }

    public void submitStep(final TransactionStep step, final ResultCallback<Void> callback) {
        String buttonId = null;
        // The first primary action supplies the button id; with none, the callback gets code -1
        // and no request is sent.
        for (Action action : step.getActions()) {
            if (action.primary) {
                buttonId = action.id;
                break;
            }
        }
        if (TextUtils.isEmpty(buttonId)) {
            Log.w(tag, "Malformed step, {}" + step);
            if (callback != null) {
                callback.onError(-1, "Empty button ID");
            }
            return;
        }
        Request request = new Request("SUBMIT_TRANSCATION_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setContext(context);
        request.setTarget(id);
        request.addParam("step_id", step.getId());
        request.addParam("btn_id", buttonId);
        Log.d(tag, "submit step, req={}", request);
        serviceClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response resp, String errorMsg) {
                Log.d(tag, "submit step, resp={}", resp);
                // Any status other than SUCCESS is passed on with the response's code and message;
                // a null callback just drops the result.
                if (resp.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getCode(), resp.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        FormWidget that = (FormWidget) o;

        return form.getBoardId().equals(that.form.getBoardId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), form.getBoardId());
    }

    @Override
    public final String getBoardId() {
        return form.getBoardId();
    }

    @Override
    public int getMaxAge() {
        return 5 * 60;
    }
}
