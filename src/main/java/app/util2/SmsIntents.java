package app.util2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import core.AppContext;

/**
 * A class that wraps different API to send SMS in Android devices.
 *
 */
public class SmsIntents {

    /**
     * Send sms with message
     *
     * @param context context of android term
     * @param message message to share
     */
    public static void sendSms(Context context, String message) {

        // With no number this takes the ACTION_SEND path in sendSmsTo.
        sendSmsTo(context, message, null);
    }

    /**
     * Send sms with message to others
     *
     * @param context context of android term
     * @param message message to share
     * @param number  number to send message
     */
    public static void sendSmsTo(Context context, String message, String number) {
        Intent intent = null;
        if (!TextUtils.isEmpty(number)) {
            // The number is appended to "smsto:" as given. The text goes in the "sms_body" extra.
            Uri uri = Uri.parse("smsto:" + number);
            intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", message);
        } else {
            // Use default messaging application if phone number is not set.
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(AppContext.getAppContext());

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // With no default SMS app, the intent is unrestricted, so any text share target may
            // handle it.
            if (defaultSmsPackageName != null) {
                intent.setPackage(defaultSmsPackageName);
            }
        }

        // NEW_TASK is required when context is not an Activity, for example the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws ActivityNotFoundException when no app can handle the intent.
        context.startActivity(intent);
    }

}
