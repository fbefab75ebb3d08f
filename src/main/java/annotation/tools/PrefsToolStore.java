/*
 * Stores the checked tool ids as one semicolon-separated string in the "annotation_tools"
 * preferences. load lists the tools held in a static map, which the constructor fills with ids 0
 * to 5. It marks a tool checked when nothing is saved yet or when its id is in the saved string.
 */
package annotation.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PrefsToolStore implements ToolStore {
    private static final String TAG = "e";

    private Context context;

    /**
     * Static, so every store instance shares this one map.
     */
    private static SparseBooleanArray selectedTools = new SparseBooleanArray();

    public PrefsToolStore() {
        // default selected tools;
        selectedTools.put(0, true);
        selectedTools.put(1, true);
        selectedTools.put(2, true);
        selectedTools.put(3, true);
        selectedTools.put(4, true);
        selectedTools.put(5, true);
    }

    @Override
    public void save(List<ToolItem> tools) {
        SharedPreferences pref = context.getSharedPreferences("annotation_tools", 0);
        if (pref != null && tools != null) {
            SharedPreferences.Editor editor = pref.edit();
            StringBuffer ids = new StringBuffer();
            for (ToolItem item : tools) {
                if (item.isChecked()) {
                    ids.append(item.getId());
                    ids.append(";");
                }
            }

            Log.d(TAG, "save(), ids = " + ids);

            // An empty list stores "-1", which matches no id in load, so every tool comes back
            // unchecked; an all-unchecked list stores "" with the same result.
            if (tools.isEmpty()) {
                ids.append(-1);
            }
            editor.putString("ids", ids.toString());
            editor.commit();
        }
    }

    @Override
    public void detach() {
        this.context = null;
    }

    @Override
    public List<ToolItem> load() {
        // Builds items from the static selection map; the saved selection, when a context is
        // attached and one is saved, decides which of them are checked.
        List<ToolItem> tools = new ArrayList<ToolItem>();
        String ids = context == null ? null : context.getSharedPreferences("annotation_tools", 0).getString("ids", null);
        for (int i = 0; i < selectedTools.size(); i++) {
            if (selectedTools.get(i)) {
                int id = selectedTools.keyAt(i);
                // Example: saved "0;2;" becomes ";0;2;", which contains ";2;" but not ";1;". The
                // leading ";" also keeps id 1 from matching inside "11;".
                tools.add(new ToolItem(id, ids == null || (";" + ids).contains(";" + id + ";")));
            }
        }
        return tools;
    }

    @Override
    public void attach(Context context) {
        this.context = context;
    }

}
