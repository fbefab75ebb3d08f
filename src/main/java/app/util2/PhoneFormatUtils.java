package app.util2;

import android.text.TextUtils;

import i6.f_2;
import i6.k_2;

import app.model2.User;

import contact.ContactInfo;

public final class PhoneFormatUtils {

    /**
     * Any exception, or a parsed number that fails the validity check, returns the input as given.
     * Parsing passes a null second argument.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        try {
            f_2 phoneUtil = f_2.v();
            k_2 number = phoneUtil.W(phoneNumber, null);
            if (phoneUtil.I(number)) {
                phoneNumber = phoneUtil.m(number, f_2.b_2.INTERNATIONAL);
            }
        } catch (Exception e) {
            //ignore
        }
        return phoneNumber;
    }

    /**
     * The user must be non-null. A null or empty number is returned as is, without formatting.
     */
    public static String getFormattedPhoneNumber(User user) {
        String phoneNumber = user.getPhoneNumber();
        if(TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }

        return formatPhoneNumber(phoneNumber);
    }

    public static String formatContactPhone(ContactInfo contactInfo) {
        String phoneNumber = contactInfo.getPhoneNumber();
        if(TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }

        return formatPhoneNumber(phoneNumber);
    }


}
