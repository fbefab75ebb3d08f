package sso;

import android.text.TextUtils;

import app.model2.SsoOption;

/**
 * The SSO type of a portal, read from its SsoOption, numbered as the sso config "type" entries
 * (see app.call.util.SsoHelper): 0 no SSO (password sign-in), 1 a client identity provider only,
 * 2 an internal one only, 3 one provider for both sides, 4 a different provider on each side.
 */
public final class SsoTypes {
    public static final int NONE = 0;
    public static final int CLIENT = 1;
    public static final int INTERNAL = 2;
    public static final int SAME_FOR_BOTH = 3;
    public static final int BOTH = 4;

    private SsoTypes() {
    }

    public static int getType(SsoOption option) {
        if (option == null) {
            return NONE;
        }
        boolean client = !TextUtils.isEmpty(option.clientIdpId);
        boolean internal = !TextUtils.isEmpty(option.internalIdpId);
        if (client && internal) {
            return option.clientIdpId.equals(option.internalIdpId) ? SAME_FOR_BOTH : BOTH;
        }
        if (client) {
            return CLIENT;
        }
        return internal ? INTERNAL : NONE;
    }
}
