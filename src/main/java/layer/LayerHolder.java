/*
 * Keeps two lists: all, the list handed in, and shown, the current filter result; getCount,
 * getItem and getView answer from shown. A filter pass builds a new shown list and publishes it
 * with the base class's notify. The overridden notifyDataSetChanged points shown back at all, so
 * any outside notify clears the filter. Names come from nameOf, which uses the display name for
 * users.
 */
package layer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model2.Board;
import app.model2.User;
import app.model2.UserBinder;
import app.util2.DisplayNameUtils;
import app.util2.MemberListUtils;

/**
 * The members that can be mentioned in a binder: the drop-down list of a mention text field.
 * filter(prefix) narrows the shown list to members whose name starts with (or contains a word
 * starting with) the prefix; getItems() / getMembers() hold all members.
 */
public class LayerHolder<T> extends ArrayAdapter<T> {

    /** Told when the member list of the holder changed. */
    public interface Listener {
    }

    private final List<T> all;
    private List<T> shown;
    private Object scope;

    /**
     * all and shown start as the same list object, which is also the base adapter's list; no copy
     * is made.
     */
    public LayerHolder(Context context, List<T> items) {
        super(context, android.R.layout.simple_dropdown_item_1line, items);
        this.all = items;
        this.shown = items;
    }

    public void setBinder(UserBinder binder) {
        if (binder != null) {
            setBinderObject(binder.getInnerBoard());
        }
    }

    public void setBinderObject(Board board) {
        if (board != null) {
            MemberListUtils.reloadBinderMembers(this, board.getUsers());
        }
    }

    public void setScope(Object scope) {
        this.scope = scope;
    }

    public Object getScope() {
        return scope;
    }

    public List<T> getItems() {
        return all;
    }

    /**
     * A copy, unlike getItems, so changing it leaves the adapter alone.
     */
    public ArrayList<T> getMembers() {
        return new ArrayList<>(all);
    }

    public void filter(String prefix) {
        getFilter().filter(prefix);
    }

    public void setFilter(String prefix) {
        filter(prefix);
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        return shown.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        shown = all;
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view asks getItem, which reads shown; its text is then replaced by the item's
        // name.
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            ((TextView) view).setText(nameOf(getItem(position)));
        }
        return view;
    }

    static String nameOf(Object item) {
        if (item instanceof User) {
            return DisplayNameUtils.getDisplayName((User) item);
        }
        return String.valueOf(item);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<T> found = new ArrayList<>();
                // Example: "@Jo " becomes "jo", which keeps "John Smith" by its start and "Mary
                // Jones" by the word after the space; an empty key keeps every member.
                String key = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                if (key.startsWith("@")) {
                    key = key.substring(1);
                }
                // Iterates a snapshot, since Filter runs this off the main thread while all may
                // change.
                for (T item : new ArrayList<>(all)) {
                    String name = nameOf(item);
                    if (TextUtils.isEmpty(key)) {
                        found.add(item);
                        continue;
                    }
                    name = name == null ? "" : name.toLowerCase(Locale.ROOT);
                    if (name.startsWith(key) || name.contains(" " + key)) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Even an empty result replaces shown, so nothing is listed, and then the view is
                // invalidated rather than refreshed.
                shown = (List<T>) results.values;
                if (results.count > 0) {
                    // The super call skips the override, which would reset shown to all and undo
                    // the filter.
                    LayerHolder.super.notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text a picked member becomes in the field: an @ followed by the name.
                return "@" + nameOf(resultValue);
            }
        };
    }
}
