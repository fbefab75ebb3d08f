package app.util2;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Reads the caller's details out of a call's address ("sip:NUMBER@host", "tel:NUMBER" or a bare
 * number): no name is known from the address alone, only the number.
 */
public class ContactResolver {

    public static ContactInfo lookup(String address) {
        ContactInfo info = new ContactInfo();
        if (!TextUtils.isEmpty(address)) {
            String number = address;
            int colon = number.indexOf(':');
            if (colon >= 0) {
                number = number.substring(colon + 1);
            }
            int at = number.indexOf('@');
            if (at >= 0) {
                number = number.substring(0, at);
            }
            info.phone = number;
        }
        return info;
    }

    /**
     * The number written the way the device's country writes it; "" when there is none.
     */
    public static String formatDisplayName(ContactInfo info) {
        if (info == null || TextUtils.isEmpty(info.phone)) {
            return "";
        }
        String formatted = PhoneNumberUtils.formatNumber(info.phone, Locale.getDefault().getCountry());
        return formatted != null ? formatted : info.phone;
    }

    public static class ContactInfo {
        public String name;
        public String phone;

        public String getName() {
            return name;
        }
    }
}
