/*
 * Builds and starts intents for the activity class that Navigator.getActivityClass(23) returns.
 * Every starter goes through createIntent, which adds the domain, org, email, phone and pending
 * task only when present and always writes the two boolean flags. The starters differ only in
 * which arguments they pass and, for SSO, two further extras.
 */
package app.call.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import meet.PendingTask;

import app.model2.OrgConfig;
import app.model2.SsoOption;
import com.belrazo.binder.ui.common.Navigator;

public class IntentHelper {

    public static Intent createDefaultIntent(Context context) {
        return createIntent(context, null, null, null, null, null, false, false);
    }

    /**
     * Empty strings count as absent for domain, email and phone, so an empty value writes no extra
     * at all.
     */
    public static Intent createIntent(Context context, String tenantId, OrgConfig orgConfig, String email, String phone, PendingTask pendingTask, boolean popUpBiometricPrompt, boolean showInputDomainPage) {
        Intent intent = new Intent(context, Navigator.getActivityClass(23));
        if (!TextUtils.isEmpty(tenantId)) {
            intent.putExtra("domain", tenantId);
        }
        if (orgConfig != null) {
            intent.putExtra("org", orgConfig);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("phone", phone);
        }
        if (pendingTask != null) {
            intent.putExtra("pending_task", pendingTask);
        }
        // Both flags are always written, so they are present even when false.
        intent.putExtra("pop_up_biometric_prompt", popUpBiometricPrompt);
        intent.putExtra("show_input_domain_page", showInputDomainPage);
        return intent;
    }

    public static void openUri(Context context, Uri uri) {
        // A null uri leaves the intent with no data, giving the same start as the default intent.
        Intent intent = createDefaultIntent(context);
        if (uri != null) {
            intent.setData(uri);
        }
        context.startActivity(intent);
    }

    public static void startWithDomain(Context context, String tenantId, OrgConfig orgConfig, String email, String phone, PendingTask pendingTask, boolean popUpBiometricPrompt) {
        Intent intent = createIntent(context, tenantId, orgConfig, email, phone, pendingTask, popUpBiometricPrompt, false);
        context.startActivity(intent);
    }

    public static void startWithDomainAndDomainPage(Context context, String tenantId, OrgConfig orgConfig, String email, String phone, PendingTask pendingTask, boolean popUpBiometricPrompt, boolean showInputDomainPage) {
        Intent intent = createIntent(context, tenantId, orgConfig, email, phone, pendingTask, popUpBiometricPrompt, showInputDomainPage);
        context.startActivity(intent);
    }

    public static void startWithSso(Context context, String tenantId, OrgConfig orgConfig, PendingTask pendingTask, SsoOption ssoOption) {
        // SSO starts never prefill email or phone and never ask for the biometric prompt or the
        // domain page.
        Intent intent = createIntent(context, tenantId, orgConfig, null, null, pendingTask, false, false);
        if (ssoOption != null) {
            intent.putExtra("sso_option", ssoOption);
        }
        if (orgConfig != null) {
            // The org id is added alongside the whole "org" extra that createIntent has already
            // put.
            intent.putExtra("org_id", orgConfig.getOrgId());
        }
        context.startActivity(intent);
    }

    public static void startWithPendingTask(Context context, String tenantId, OrgConfig orgConfig, PendingTask pendingTask, boolean popUpBiometricPrompt) {
        Intent intent = createIntent(context, tenantId, orgConfig, null, null, pendingTask, popUpBiometricPrompt, false);
        context.startActivity(intent);
    }

}
