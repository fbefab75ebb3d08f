package app.call.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.belrazo.mepsdk.dashboard.DashboardPresenter;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model2.Group2;
import app.workspace.MepCoreManager;

/**
 * The org's main-menu modules ("mobile_menu" of the org: id, label, is_customized,
 * mobile_order_number), in their mobile order. A module the org renamed has its label as the
 * module's name; otherwise the name is empty and callers keep their own. An org without the
 * setting gives null: the dashboard then keeps all its sections.
 */
public final class ModuleInfoProvider {
    private static final String TAG = "ModuleInfoProvider";

    private ModuleInfoProvider() {
    }

    public static List<DashboardPresenter.MobileMenuItem> getModules() {
        Group2 org = MepCoreManager.getInstance().getGroupManager().getGroup();
        String json = org == null ? null : org.getString("mobile_menu");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            List<DashboardPresenter.MobileMenuItem> items = new Gson().fromJson(json,
                    new TypeToken<List<DashboardPresenter.MobileMenuItem>>() { }.getType());
            if (items == null) {
                return new ArrayList<>();
            }
            Collections.sort(items, (a, b) -> Integer.compare(a.mobileOrderNumber, b.mobileOrderNumber));
            return items;
        } catch (JsonParseException e) {
            Log.w(TAG, "getModules: bad mobile_menu {}", json);
            return new ArrayList<>();
        }
    }

    /** The modules with this id. */
    public static List<DashboardPresenter.MobileMenuItem> getModules(String id) {
        List<DashboardPresenter.MobileMenuItem> found = new ArrayList<>();
        List<DashboardPresenter.MobileMenuItem> modules = getModules();
        if (modules == null) {
            return found;
        }
        for (DashboardPresenter.MobileMenuItem item : modules) {
            if (id.equals(item.itemId)) {
                found.add(item);
            }
        }
        return found;
    }

    /** The name the org gave the module, or "". */
    public static String getModuleName(String id) {
        for (DashboardPresenter.MobileMenuItem item : getModules(id)) {
            if (item.customized && !TextUtils.isEmpty(item.itemLabel)) {
                return item.itemLabel;
            }
        }
        return "";
    }

    public static String getModuleTitle(String id) {
        return getModuleName(id);
    }

    public static String getLabel(String id) {
        return getModuleName(id);
    }
}
