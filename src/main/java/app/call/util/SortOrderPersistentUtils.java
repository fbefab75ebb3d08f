/*
 * Keeps per-user, per-binder sort orders in one JSON file, sort_order.json in the app cache
 * directory, holding a map from user id to UserOrderStore. Every public call reloads the whole map
 * through loadSortOrders. Each change then rewrites the whole file through saveSortOrders, so
 * every update is a read-modify-write of the file. Android may delete files in the cache
 * directory, and stored orders then read as absent.
 */
package app.call.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import core.AppContext;
import com.google.gson.reflect.TypeToken;

/**
 * Utility class to persist per-user sort orders in a cache file.
 */
public class SortOrderPersistentUtils {

    /**
     * FileWriter truncates the file, so the map written here replaces everything stored before.
     */
    private static void saveSortOrders(Map<String, UserOrderStore> users) {
        Gson gson = new GsonBuilder().create();
        File cacheDir = AppContext.getInstance().getAppContext().getCacheDir();
        File sortOrderFile = new File(cacheDir, "sort_order.json");

        try {
            if (!sortOrderFile.exists()) {
                sortOrderFile.createNewFile();
            }

            String json = gson.toJson(users);
            try (FileWriter writer = new FileWriter(sortOrderFile)) {
                writer.write(json);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both for an empty id and for a user with no stored orders.
     */
    public static UserOrderStore getUserOrder(String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.e("SortOrderPersistentUtils", "getUserOrder: invalid user id!");
            return null;
        }

        Map<String, UserOrderStore> users = loadSortOrders();
        return users.get(userId);
    }

    /**
     * A missing file, an empty file or a read error each yield a new empty HashMap, so callers get
     * a map rather than null.
     */
    private static Map<String, UserOrderStore> loadSortOrders() {
        File cacheDir = AppContext.getInstance().getAppContext().getCacheDir();
        File sortOrderFile = new File(cacheDir, "sort_order.json");
        Map<String, UserOrderStore> users = null;

        if (sortOrderFile.exists()) {
            Gson gson = new GsonBuilder().create();
            try {
                Type type = new TypeToken<Map<String, UserOrderStore>>() {
                }.getType();
                try (FileReader reader = new FileReader(sortOrderFile)) {
                    users = gson.fromJson(reader, type);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (users == null) {
            users = new HashMap<>();
        }

        return users;
    }

    /**
     * An empty id throws here, unlike in getUserOrder. The file is rewritten only when an entry
     * was actually removed.
     */
    public static void removeUserOrder(String userId) {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("Invalid user id");
        }

        Map<String, UserOrderStore> users = loadSortOrders();

        boolean removed = users != null && users.remove(userId) != null;

        Log.d("SortOrderPersistentUtils", "removeUserOrder: removed={}", removed);
        if (removed) {
            saveSortOrders(users);
        }
    }

    /**
     * Creates the user's store on first use, records the order for that binder, then saves the
     * full map.
     */
    public static void setUserOrder(String userId, String binderId, UserOrderStore.Order userOrder) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(binderId)) {
            throw new IllegalArgumentException("Invalid user id or binder id");
        }

        Map<String, UserOrderStore> users = loadSortOrders();

        UserOrderStore userOrderStore = users.get(userId);
        if (userOrderStore == null) {
            userOrderStore = new UserOrderStore();
            users.put(userId, userOrderStore);
        }

        userOrderStore.addOrder(binderId, userOrder);

        saveSortOrders(users);
    }
}
