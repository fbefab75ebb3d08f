package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.client.SdkClient;
import app.model2.Group2;
import app.protocol.Request;
import app.protocol.ResponseData;

/**
 * The capabilities of a plan. Scope 1: the plan of the signed-in user's org (the org's
 * "group_caps"). Scope 0: the plan of the owner of the meet session being joined, fetched with
 * {@link #fetchSessionOwnerCap}. A cap the plan leaves out reads as the caller's default.
 */
public class PlanManager {
    private static final String TAG = "PlanManager";

    private static PlanManager instance;

    private JSONObject orgCaps;
    private JSONObject sessionOwnerCaps = new JSONObject();

    public static synchronized PlanManager getInstance() {
        if (instance == null) {
            instance = new PlanManager();
        }
        return instance;
    }

    private synchronized JSONObject caps(int scope) {
        if (scope == 0) {
            return sessionOwnerCaps;
        }
        if (orgCaps == null) {
            orgCaps = parse(new Group2(AppSession.getInstance().getOrgId()).getGroupCaps());
        }
        return orgCaps;
    }

    private static JSONObject parse(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (Exception e) {
                Log.w(TAG, "invalid caps {}", json);
            }
        }
        return new JSONObject();
    }

    public long getLong(int scope, String key, long defaultValue) {
        JSONObject caps = caps(scope);
        return caps.has(key) ? caps.optLong(key, defaultValue) : defaultValue;
    }

    public List<String> getStringList(int scope, String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = caps(scope).optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    /** Drops the org plan read so far; the next read takes the org's current caps. */
    public void refreshPlan(ResultCallback<Void> callback) {
        synchronized (this) {
            orgCaps = null;
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** Fetches the caps of the owner of the meet session (data.caps of the answer). */
    public void fetchSessionOwnerCap(String sessionKey, final ResultCallback<Void> callback) {
        Request request = new Request("QUERY_SESSION_OWNER_CAP");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("session_key", sessionKey);
        SdkClient.getInstance().sendRequest(request, (response, requestId) -> {
            if (response.isSuccess()) {
                ResponseData data = response.getData();
                ResponseData caps = data == null ? null : data.getObject("caps");
                synchronized (PlanManager.this) {
                    sessionOwnerCaps = caps == null ? new JSONObject() : caps.toJson();
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }
}
