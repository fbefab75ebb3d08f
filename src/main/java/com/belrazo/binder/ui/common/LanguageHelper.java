package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * The language the app's screens are shown in, as web apps opened from the app are told it.
 */
public class LanguageHelper {

    /**
     * The language of the first locale of the context's resources, e.g. "en" for en_US; empty
     * without a context.
     */
    public static String getAppLanguage(Context context) {
        if (context == null) {
            return "";
        }
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList locales = configuration.getLocales();
            if (!locales.isEmpty()) {
                locale = locales.get(0);
            }
        }
        if (locale == null) {
            locale = configuration.locale;
        }
        return locale != null ? locale.getLanguage() : "";
    }
}
