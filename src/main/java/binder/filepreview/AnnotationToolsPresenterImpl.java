/*
 * Keeps an AnnotationToolsView in step with the active annotation tools. setModel builds a
 * PrefsToolStore on the given context and listens to the "annotation_tools" preferences, and
 * attachView pushes the store's loaded list to the view. Later changes to the "ids" key are parsed
 * into a new list for the view. setModel must run before attachView, getToolList and detachView,
 * which use the store and the context without null checks.
 */
package binder.filepreview;

import annotation.tools.PrefsToolStore;
import annotation.tools.ToolItem;
import annotation.tools.ToolStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AnnotationToolsPresenterImpl implements AnnotationToolsPresenter, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String LOG_TAG = "o";
    private AnnotationToolsView view;
    private ToolStore tools;
    private Context context;

    @Override
    public List<ToolItem> getToolList() {
        return tools.load();
    }

    @Override
    public void release() {
        if (tools != null) {
            tools.detach();
            // After this, getToolList and attachView fail until setModel runs again.
            tools = null;
        }
    }

    @Override
    public void detachView() {
        view = null;
        SharedPreferences prefs = context.getSharedPreferences("annotation_tools", 0);
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void setModel(Context c) {
        context = c;
        tools = new PrefsToolStore();
        tools.attach(context);
        SharedPreferences prefs = context.getSharedPreferences("annotation_tools", 0);
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        Log.d(LOG_TAG, "onSharedPreferenceChanged(), key={}", key);
        if ("ids".equals(key)) {

            // This local list shadows the store field, and the store is not updated here.
            List<ToolItem> tools = new ArrayList<>();
            String toolIdList = sp.getString(key, "");

            if (!TextUtils.isEmpty(toolIdList)) {
                // Entries are integers split on ';': "3;7" gives tools 3 and 7, each marked
                // active. A trailing ';' adds nothing, but an empty or non-numeric entry makes
                // parseInt throw.
                String[] ids = toolIdList.split(";");
                if (ids != null && ids.length > 0) {
                    for (String id : ids) {
                        tools.add(new ToolItem(Integer.parseInt(id), true));
                    }
                }
            }

            if (view != null) {
                view.setActiveTools(tools);
            }
        }
    }

    @Override
    public void attachView(AnnotationToolsView view) {
        this.view = view;
        List<ToolItem> list = tools.load();
        this.view.setActiveTools(list);
    }
}
