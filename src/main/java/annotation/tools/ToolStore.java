package annotation.tools;

import android.content.Context;

import java.util.List;

/**
 * Stores and supplies the annotation tool selection. attach must come before save2.
 */
public interface ToolStore {
    void save2(List<ToolItem> tools);
    void detach();
    List<ToolItem> load();
    void attach(Context context);
}
