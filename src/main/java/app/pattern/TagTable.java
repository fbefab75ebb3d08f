package app.pattern;

import com.google.i18n.phonenumbers.CountryCodeToRegionCodeMap;

import java.util.List;
import java.util.Map;

/** The region codes of each country calling code ("001": no geographic region). */
public final class TagTable {

    private TagTable() {
    }

    public static Map<Integer, List<String>> getTagMap() {
        return CountryCodeToRegionCodeMap.getCountryCodeToRegionCodeMap();
    }
}
