/*
 * Reports the device's default language as a short tag and checks tags against a fixed list of
 * supported languages. The tag from getCurrentLanguageTag has the same form as the list entries,
 * including the zh-tw entry.
 */
package app.locale

import java.util.Locale

class SupportedLocales {

    companion object LocaleHelper {
        private val supportedLocales: Array<Locale> = arrayOf(
            Locale("en"), Locale("ar"), Locale("bs"), Locale("bg"), Locale("de"), Locale("es"),
            Locale("fr"), Locale("id"), Locale("hr"), Locale("it"), Locale("ja"), Locale("ko"), Locale("hu"),
            Locale("nl"), Locale("pt"), Locale("ro"), Locale("ru"), Locale("ms"), Locale("th"), Locale("vi"),
            Locale("zh"), Locale("zh-tw")
        )

        @JvmStatic
        fun getCurrentLanguageTag(): String {
            val newLocale = Locale.getDefault()
            return if ("zh" == newLocale.language && "TW" == newLocale.country) {
                // Example: language zh with country TW gives "zh-tw". Chinese with any other
                // country gives plain "zh".
                newLocale.language + "-" + newLocale.country.lowercase(Locale.ROOT)
            } else {
                newLocale.language
            }
        }

        fun getLocales(): Array<Locale> =
            supportedLocales

        @JvmStatic
        fun isSupportedLanguage(language: String): Boolean {
            // The whole string becomes the language, so "de-at" does not match "de". Only exact
            // listed strings such as "zh-tw" match.
            val supportedLocale = Locale(language)
            return getLocales().contains(supportedLocale)
        }
    }
}
