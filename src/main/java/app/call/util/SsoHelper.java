/*
 * Converts single sign-on settings between a JSON array of {title, url, type} entries and
 * SsoOption, and reports whether SSO applies. parseSsoOptions and toSsoJson use the same type
 * codes: 1 for the client identity provider, 2 for the internal one, and 3 for one provider used
 * for both. The enabled check reads the server's client config while a meeting link is being
 * joined. Otherwise it reads options stored locally by SsoStorage.
 */
package app.call.util;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.SsoOption;
import app.workspace.MepCoreManager;

import sso.SsoStorage;
import core.AppContext;
import feature.FeatureToggles;
import meet.MeetLinkBuilder;

public class SsoHelper {
    private static final String CLL = "SSOHelper";

    /**
     * Entries are read in order, and a later entry of the same type overwrites an earlier one.
     * Unknown types are ignored. Empty input or malformed JSON returns an SsoOption built with the
     * no-argument constructor, so monTicks is not passed on.
     */
    public static SsoOption parseSsoOptions(String ssoConfigStr, long monTicks) {
        String internalIdpId = null;
        String internalIdpName = null;
        String clientIdpId = null;
        String clientIdpName = null;
        if (!TextUtils.isEmpty(ssoConfigStr)) {
            try {
                JSONArray ssoConfigJsonArray = new JSONArray(ssoConfigStr);
                for (int i = 0; i < ssoConfigJsonArray.length(); i++) {
                    JSONObject ssoConfigJson = ssoConfigJsonArray.getJSONObject(i);
                    String title = ssoConfigJson.optString("title", null);
                    String url = ssoConfigJson.optString("url", null);
                    int configType = ssoConfigJson.optInt("type", 0);
                    switch (configType) {
                        case 1: {
                            clientIdpName = title;
                            clientIdpId = url;
                            break;
                        }
                        case 2: {
                            internalIdpName = title;
                            internalIdpId = url;
                            break;
                        }
                        case 3: {
                            internalIdpName = clientIdpName = title;
                            internalIdpId = clientIdpId = url;
                            break;
                        }
                    }
                }

                return new SsoOption(internalIdpName, internalIdpId,
                        clientIdpName, clientIdpId, monTicks);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new SsoOption();
    }

    /**
     * When the internal and client names match and are non-empty, a single type 3 entry is written
     * with only the internal url. Otherwise each non-empty id gets its own entry, type 2 before
     * type 1. Example: both named "Corp" gives one entry, while names "A" and "B" with both ids
     * set give two entries.
     */
    public static String toSsoJson(SsoOption option) {
        JSONArray array = new JSONArray();

        try {
            if (!TextUtils.isEmpty(option.internalIdpName) &&
                    option.internalIdpName.equals(option.clientIdpName)) {
                JSONObject json = new JSONObject();
                json.put("title", option.internalIdpName);
                json.put("url", option.internalIdpId);
                json.put("type", 3);
                array.put(json);
            } else {
                if (!TextUtils.isEmpty(option.internalIdpId)) {
                    JSONObject json = new JSONObject();
                    json.put("title", option.internalIdpName);
                    json.put("url", option.internalIdpId);
                    json.put("type", 2);
                    array.put(json);
                }

                if (!TextUtils.isEmpty(option.clientIdpId)) {
                    JSONObject json = new JSONObject();
                    json.put("title", option.clientIdpName);
                    json.put("url", option.clientIdpId);
                    json.put("type", 1);
                    array.put(json);
                }
            }

        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return array.toString();
    }

    /**
     * How the org of these SSO options signs its users in: 3 through its own identity provider
     * (an internal IdP is set), else 1 (the portal's password login).
     */
    public static int getLoginType(SsoOption option) {
        return option != null && !TextUtils.isEmpty(option.internalIdpId) ? 3 : 1;
    }

    public static boolean isEnabled() {
        return isSsoEnabled();
    }

    /**
     * While a meeting is being joined, any non-empty ssoConfig in the server's client config
     * counts as enabled. Otherwise SSO is enabled only when the stored options have a client IdP
     * id.
     */
    public static boolean isSsoEnabled() {
        if (MeetLinkBuilder.isJoiningMeeting()) {
            return !TextUtils.isEmpty(MepCoreManager.getInstance().getGroupManager().getClientConfig().ssoConfig);
        } else {
            SsoOption option = SsoStorage.readSsoOptions();
            Log.i(CLL, "readLocalSsoOptions(), {}", option);
            return !TextUtils.isEmpty(option.clientIdpId);
        }
    }

    /**
     * Looks up a boolean resource named enable_sso by name at runtime. If the app defines none,
     * the id is 0 and the toggle counts as off. Joining a meeting makes SSO available regardless
     * of the toggle.
     */
    public static boolean isSsoAvailable() {
        Context context = AppContext.getContext();
        int id = context.getResources().getIdentifier("enable_sso", "bool", context.getPackageName());
        boolean featureEnabled = id == 0 ? false : FeatureToggles.getInstance().getBoolean(id);
        boolean downloading = MeetLinkBuilder.isJoiningMeeting() || featureEnabled;
        return downloading;
    }
}
