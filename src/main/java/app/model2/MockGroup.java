/*
 * Serves group data from a JSON fragment held in memory instead of the server. The constructor
 * passes an empty org id to the base group, merges the fragment's tag list into one object, and
 * loads tags, group_caps and group_settings into the base settings holders. Getters read fields
 * straight from the fragment, while integration flags are parsed from its integrations array on
 * first use and cached. The listener and group-id setters do nothing, since the data does not
 * change after construction.
 */
package app.model2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.SdkClient;
import app.util3.JsonUtils;

/**
 * A Group object built from a static JSON fragment.
 */
public final class MockGroup extends Group2 {
    /**
     * Null means the integrations array has not been parsed yet; parseIntegrations sets each of
     * the three to TRUE or FALSE.
     */
    private Boolean wechatIntegration = null;
    private Boolean whatsappIntegration = null;
    private Boolean lineIntegration = null;
    /**
     * Stays null or empty until a GROUP_INTEGRATION_LOCAL entry with a webapp object is found.
     */
    private String localWebappId;

    private final JSONObject groupJson;
    private final String groupId;
    private final JSONArray integrations;
    private final JSONObject tagsJson;

    /**
     * @param client            Binder client
     * @param accountId         Account id
     * @param groupFragmentJson group json
     */
    public MockGroup(SdkClient client, String accountId, JSONObject groupFragmentJson) {
        // The base group gets an empty org id. groupId holds the account id passed in, while
        // getGroupId reads the fragment's own id field.
        super(client, "");
        this.groupId = accountId;
        this.groupJson = groupFragmentJson;
        this.integrations = JsonUtils.getArrayOrEmpty(groupJson, "integrations");
        // Must follow the groupJson assignment, since buildTagsObject reads it.
        this.tagsJson = this.buildTagsObject();
        generalSettings.setValues(this.tagsJson);
        accountSettings.setValues(JsonUtils.getObjectOrEmpty(groupFragmentJson, "group_caps"));
        serviceSettings.setValues(JsonUtils.getObjectOrEmpty(groupFragmentJson, "group_settings"));
    }

    /**
     * Tags are presented as a {@code JSONArray} of name/value pairs.
     * This method merges them together to one JSONObject and returns it.
     */
    private JSONObject buildTagsObject() {
        // For [{"name":"a","string_value":"1"},{"name":"a","string_value":"2"}] the result is
        // {"a":"2"}: a later duplicate name overwrites the earlier value, and entries that are not
        // objects are skipped.
        JSONObject tags = new JSONObject();
        JSONArray a = JsonUtils.getArrayOrEmpty(this.groupJson, "tags");
        for (int i = 0, len = a.length(); i < len; i++) {
            try {
                JSONObject t = a.optJSONObject(i);
                if (t == null) {
                    continue;
                }
                tags.putOpt(t.optString("name"), t.optString("string_value"));
            } catch (JSONException e) {
                // A JSONException stops the merge and keeps the tags added before it.
                Log.w("MockGroupObject", "", e);
                break;
            }
        }
        return tags;
    }

    private void parseIntegrations() {
        // All three flags are reset to FALSE first, so after any parse each is non-null and types
        // not seen stay false; type names match regardless of case.
        wechatIntegration = whatsappIntegration = lineIntegration = Boolean.FALSE;
        for (int i = 0, len = this.integrations.length(); i < len; i++) {
            JSONObject o = this.integrations.optJSONObject(i);
            if (o == null) {
                continue;
            }
            String type = o.optString("type");
            if ("GROUP_INTEGRATION_WECHAT".equalsIgnoreCase(type)) {
                wechatIntegration = Boolean.TRUE;
            } else if ("GROUP_INTEGRATION_WHATSAPP".equalsIgnoreCase(type)) {
                whatsappIntegration = Boolean.TRUE;
            } else if ("GROUP_INTEGRATION_LINE".equalsIgnoreCase(type)) {
                lineIntegration = Boolean.TRUE;
            } else if ("GROUP_INTEGRATION_LOCAL".equalsIgnoreCase(type)) {
                JSONObject webapp = o.optJSONObject("webapp");
                if (webapp != null) {
                    localWebappId = webapp.optString("id");
                }
            }
        }
    }

    @Override
    public String getGroupCaps() {
        if (this.groupJson == null) {
            return "";
        }
        return JsonUtils.getObjectOrEmpty(this.groupJson, "group_caps").toString();
    }

    @Override
    public void addListener(GroupListener listener) {
        // NO-OP
    }

    @Override
    public void removeListener(GroupListener listener) {
        // NO-OP
    }

    @Override
    public String getClientSupportEmail() {
        // Missing client_support or user objects become empty objects, so a missing email gives an
        // empty string.
        JSONObject json = JsonUtils.getObjectOrEmpty(JsonUtils.getObjectOrEmpty(this.groupJson, "client_support"), "user");
        return json.optString("email");
    }

    @Override
    public String getGroupId() {
        return this.groupJson.optString("id");
    }

    @Override
    public final int getSubscriptionStatus() {
        // Maps the fragment's status to 100, 200 or 300; any other or missing status gives 0.
        int result = 0;
        String status = this.groupJson.optString("status");
        if ("GROUP_NORMAL_SUBSCRIPTION".equals(status)) {
            result = 100;
        } else if ("GROUP_CANCELED_SUBSCRIPTION".equals(status)) {
            result = 200;
        } else if ("GROUP_EXPIRED_SUBSCRIPTION".equals(status)) {
            result = 300;
        }
        return result;
    }

    @Override
    public String getSupportEmail() {
        JSONObject json = JsonUtils.getObjectOrEmpty(JsonUtils.getObjectOrEmpty(this.groupJson, "support"), "user");
        return json.optString("email");
    }

    @Override
    public String getName() {
        return this.groupJson.optString("name");
    }

    @Override
    public String getGroupSettings() {
        if (this.groupJson == null) {
            return "";
        }
        return JsonUtils.getObjectOrEmpty(this.groupJson, "group_settings").toString();
    }

    @Override
    public String getGroupTags() {
        if (this.tagsJson == null) {
            return "";
        }
        return this.tagsJson.toString();
    }

    @Override
    public void setGroupId(String orgId) {
        // NO-OP
    }

    @Override
    public String getWebappId() {
        // Parses again on every call while no local webapp id has been found. That parse also
        // resets the three integration flags, which get the same values back because the array
        // never changes.
        if (TextUtils.isEmpty(localWebappId)) {
            parseIntegrations();
        }
        return localWebappId;
    }

    @Override
    public boolean hasLineIntegration() {
        if (lineIntegration == null) {
            parseIntegrations();
        }
        return lineIntegration;
    }

    @Override
    public boolean hasWechatIntegration() {
        if (wechatIntegration == null) {
            parseIntegrations();
        }
        return wechatIntegration;
    }

    @Override
    public boolean hasWhatsappIntegration() {
        if (whatsappIntegration == null) {
            parseIntegrations();
        }
        return whatsappIntegration;
    }
}
