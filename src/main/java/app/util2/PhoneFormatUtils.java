/*
 * Formats phone numbers in libphonenumber's international format. Parsing is done with no default
 * region, so only numbers written with a leading plus and country code can be parsed; the input is
 * returned unchanged when it cannot be parsed or is not a valid number.
 */
package app.util2;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import app.model2.User;

import contact.ContactInfo;

public final class PhoneFormatUtils {

    /**
     * Any exception, such as a parse failure, is dropped, and the string is returned as it came
     * in.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, null);
            if (phoneUtil.isValidNumber(number)) {
                phoneNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (Exception e) {
            //ignore
        }
        return phoneNumber;
    }

    public static String getFormattedPhoneNumber(User user) {
        String phoneNumber = user.getPhoneNumber();
        // A null or empty number is returned as it is, without being parsed.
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
