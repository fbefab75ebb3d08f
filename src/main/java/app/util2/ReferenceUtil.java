package app.util2;

import java.util.List;

import app.model2.BaseObject;
import app.model2.BinderReference;

/**
 * Texts of a reference to a board item (a file or page a message, to-do or action refers to).
 */
public class ReferenceUtil {

    /** The name of the first item the reference points at; "" when there is none. */
    public static String getDisplayText(BinderReference reference) {
        if (reference == null) {
            return "";
        }
        List<BaseObject> items = reference.getReferences();
        String name = items.isEmpty() ? null : FileRules.getFileLabel(items.get(0));
        return name == null ? "" : name;
    }
}
