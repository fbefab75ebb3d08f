/*
 * Keeps the last signed-in or linked account in one private preferences file. Account, email and
 * phone are saved by separate calls, and clear removes all of them together.
 */
package app.res;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account this device signed in or linked last: its user id, portal and org, and the email or
 * phone number it was linked with.
 */
final class AccountStore {
    private static final String PREFS = "account_store";

    private AccountStore() {
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void saveAccount(Context context, String userId, String domain, String orgName) {
        // The three keys go in one edit, so they are always replaced together; apply updates
        // memory at once and writes to disk later.
        prefs(context).edit().putString("user_id", userId).putString("domain", domain).putString("org_name", orgName).apply();
    }

    static String getUserId(Context context) {
        // Gives null when no account was ever saved or after clear.
        return prefs(context).getString("user_id", null);
    }

    static void saveEmail(Context context, String email) {
        prefs(context).edit().putString("email", email).apply();
    }

    static String getEmail(Context context) {
        return prefs(context).getString("email", null);
    }

    static void savePhoneNumber(Context context, String phoneNumber) {
        prefs(context).edit().putString("phone_number", phoneNumber).apply();
    }

    static String getPhoneNumber(Context context) {
        return prefs(context).getString("phone_number", null);
    }

    static void clear(Context context) {
        // Also removes the email and phone number saved separately.
        prefs(context).edit().clear().apply();
    }
}
