/*
 * Composes person and group names for display and sorting. buildFullName and buildDisplayName join
 * the first and last name, putting the last name first with no space when it starts with a CJK
 * character. They fall back to a company name, and buildDisplayName also tries a further fallback;
 * buildSortKey reuses buildDisplayName. The initial helpers take the first character of a trimmed
 * group name.
 */
package app.util3;

import android.text.TextUtils;

import app.model2.Group2;

public class StringUtils {
    public StringUtils() {
    }

    /**
     * A passed fullName is ignored whenever either name part is non-empty. For example, (Ann, Lee)
     * gives "Ann Lee", (明, 王) gives "王明", and ("", Lee) gives "Lee" after trimming. When both
     * parts are empty, fullName is kept, else companyName is used, else "".
     */
    public static String buildFullName(String firstName, String lastName, String companyName, String fullName) {
        if (firstName == null) {
            firstName = "";
        }

        if (lastName == null) {
            lastName = "";
        }

        // Only the first character of the last name decides the order, so a CJK first name with a
        // Latin last name is still joined with a space.
        boolean isCjk = !TextUtils.isEmpty(lastName) && isCjkChar(lastName.charAt(0));
        boolean isCompany = TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName);
        if (!isCompany) {
            if (isCjk) {
                fullName = lastName + firstName;
            } else {
                fullName = firstName + " " + lastName;
            }
        }

        if (TextUtils.isEmpty(fullName)) {
            fullName = !TextUtils.isEmpty(companyName) ? companyName : "";
        } else {
            fullName = fullName.trim();
        }

        return fullName;
    }

    /**
     * Unlike buildFullName, a non-empty fullName argument wins and is only trimmed. The name parts
     * are used only when it is empty, and fallbackName is tried after companyName. For example,
     * (null, null, "", "guest", null) gives "guest".
     */
    public static String buildDisplayName(String firstName, String lastName, String companyName, String fallbackName, String fullName) {
        if (TextUtils.isEmpty(fullName)) {
            if (firstName == null) {
                firstName = "";
            }

            if (lastName == null) {
                lastName = "";
            }

            boolean isCjk = !TextUtils.isEmpty(lastName) && isCjkChar(lastName.charAt(0));
            boolean isCompany = TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName);
            if (!isCompany) {
                if (isCjk) {
                    fullName = lastName + firstName;
                } else {
                    fullName = firstName + " " + lastName;
                }
            }
        }

        if (TextUtils.isEmpty(fullName)) {
            if (!TextUtils.isEmpty(companyName)) {
                fullName = companyName;
            } else if (!TextUtils.isEmpty(fallbackName)) {
                fullName = fallbackName;
            } else {
                fullName = "";
            }
        } else {
            fullName = fullName.trim();
        }

        return fullName;
    }

    /**
     * Returns the first non-blank character of getName() in upper case, or "" when it is null or blank.
     * For example, "  anna" gives "A". group must not be null.
     */
    public static String getNameInitial(Group2 group) {
        String name = group.getName();
        String initial = "";
        if (!TextUtils.isEmpty(name) && name.trim().length() > 0) {
            initial = name.trim().substring(0, 1).toUpperCase();
        }

        return initial;
    }

    /**
     * Applies the same rule as getNameInitial to getDisplayName; for example, " bob" gives "B".
     */
    public static String getAltNameInitial(Group2 group) {
        String name = group.getDisplayName();
        String initial = "";
        if (!TextUtils.isEmpty(name) && name.trim().length() > 0) {
            initial = name.trim().substring(0, 1).toUpperCase();
        }

        return initial;
    }

    /**
     * Also true for CJK punctuation, halfwidth and fullwidth forms, and general punctuation. So a
     * last name that starts with a fullwidth letter or an em dash also causes last-first joining.
     */
    public static boolean isCjkChar(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
                block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
                block == Character.UnicodeBlock.GENERAL_PUNCTUATION;
    }

    /**
     * The key a person sorts by, as written (display names show it, DisplayNameUtils): the full
     * name, else the name, else the email, else the phone number.
     */
    public static String buildSortKey(String firstName, String lastName, String email, String phoneNumber, String name) {
        // name acts as the company name, and email is the fallback when it is non-empty, else
        // phoneNumber. Passing a null fullName makes buildDisplayName build the name from the
        // first and last name.
        String key = buildDisplayName(firstName, lastName, name, TextUtils.isEmpty(email) ? phoneNumber : email, null);
        return key == null ? "" : key;
    }
}
