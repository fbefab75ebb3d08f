package annotation.tools;

import android.content.Context;

import java.util.List;

/**
 * Stores and supplies the annotation tool selection. attach must come before save.
 */
public interface ToolStore {
    void save(List<ToolItem> tools);
    void detach();
    List<ToolItem> load();
    void attach(Context context);
}
