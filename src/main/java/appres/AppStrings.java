/*
 * Holds string resource ids as static int constants, each copied from the generated R.string field
 * of the same name, so callers read them under these names. The private constructor keeps the
 * class from being instantiated.
 */
package appres;

import com.belrazo.mepwl.R;

/**
 * String resource ids under the names callers use; each reads the generated R.
 */
public final class AppStrings {
    public static final int add = R.string.add;
    public static final int add_to_do = R.string.add_to_do;
    public static final int cancel = R.string.cancel;
    public static final int cannot_sign_message = R.string.cannot_sign_message;
    public static final int cannot_sign_title = R.string.cannot_sign_title;
    public static final int comments = R.string.comments;
    public static final int copy = R.string.copy;
    public static final int ok = R.string.ok;
    public static final int page_indicator = R.string.page_indicator;
    public static final int rename = R.string.rename;
    public static final int request_signatures = R.string.request_signatures;
    public static final int sign = R.string.sign;
    public static final int sign_confirm_message = R.string.sign_confirm_message;

    private AppStrings() {
    }
}
