package sso;

import android.content.Context;
import android.content.SharedPreferences;

import app.call.util.SsoHelper;
import app.model2.SsoOption;
import core.AppContext;

/**
 * The SSO options of the portal last signed in to, kept on the device (in the sso config JSON
 * form of SsoHelper) so they are known before the server is reached.
 */
public final class SsoStorage {
    private static final String PREFS = "sso_options";
    private static final String KEY_CONFIG = "sso_config";
    private static final String KEY_UPDATED = "updated_time";

    private SsoStorage() {
    }

    /** The stored options; an empty SsoOption when none are stored. */
    public static SsoOption readSsoOptions() {
        SharedPreferences prefs = prefs();
        String config = prefs.getString(KEY_CONFIG, null);
        if (config == null) {
            return new SsoOption();
        }
        SsoOption option = SsoHelper.parseSsoOptions(config, prefs.getLong(KEY_UPDATED, 0));
        return option != null ? option : new SsoOption();
    }

    public static void saveSsoOptions(SsoOption option) {
        prefs().edit()
                .putString(KEY_CONFIG, SsoHelper.toSsoJson(option))
                .putLong(KEY_UPDATED, option.updateTime)
                .apply();
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
