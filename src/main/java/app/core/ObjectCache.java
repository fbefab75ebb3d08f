package app.core;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

import app.util2.StringUtils;

/**
 * Process-wide cache. The key is the org id's length, a colon, the org id and then the unique id. Entries with a
 * null value or an empty key are never stored, so a null from get always means nothing is stored.
 */
public final class ObjectCache {
    private ConcurrentHashMap<String, Object> cache;

    public static ObjectCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private String makeKey(String orgId, String uniqueId) {
        // The org id is prefixed with its length, so ("ab", "c") and ("a", "bc") give different keys.
        // Two blank parts still give the empty key.
        String org = StringUtils.blankToEmpty(orgId);
        String unique = StringUtils.blankToEmpty(uniqueId);
        if (org.isEmpty() && unique.isEmpty())
            return "";
        String key = org.length() + ":" + org + unique;
        return key;
    }

    public Object get(String orgId, String uniqueId) {
        String key = makeKey(orgId, uniqueId);
        if(cache.containsKey(key))
            return cache.get(key);
        else
            return null;
    }

    public void put(String orgId, String uniqueId, Object o) {
        String key = makeKey(orgId, uniqueId);
        if(TextUtils.isEmpty(key))
            return;

        if(o == null)
            return;

        cache.put(key, o);
    }

    public void remove(String orgId, String uniqueId) {
        String key = makeKey(orgId, uniqueId);
        if(cache.containsKey(key)) {
            cache.remove(key);
        }
    }

    private ObjectCache() {
        if(cache == null) {
            cache = new ConcurrentHashMap<String, Object>();
        }
    }

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation
     * creates exactly one instance even when threads race.
     */
    private static class InstanceHolder {
        private static final ObjectCache INSTANCE = new ObjectCache();
    }
}
