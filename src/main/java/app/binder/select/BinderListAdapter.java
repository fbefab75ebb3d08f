/*
 * Backs a list of user binders that can be narrowed by a title search. BinderFilter runs the
 * search: it filters a snapshot of the items and then swaps the visible items for the result. A
 * listener is told when a search publishes a non-empty result. Rows are split into two view types,
 * with conversations in the second. Row creation and binding are left to a subclass, which must
 * override newView and bindView.
 */
package app.binder.select;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model2.UserBinder;
import app.util2.BinderUtil;

import mvp.BaseListAdapter;

public class BinderListAdapter extends BaseListAdapter<UserBinder> {

    private boolean scrolling = false;
    private FilterListener filterListener;

    public static class ViewHolder {
        public MXCoverView cover;
        public TextView title;
        public ImageView checkIcon;
        public ImageView badge;
    }

    public interface FilterListener {
        void onResultsPublished();
    }

    private class BinderFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // On the first filter run, the current items are copied into originalItems. Every
            // later run filters that copy rather than items, because by then items may hold an
            // earlier filtered result.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }
            // An empty or null query restores the full snapshot. It returns a fresh copy, so
            // publishResults never hands out the snapshot list itself.
            if (constraint == null || constraint.length() == 0) {
                List<UserBinder> list;
                synchronized (lock) {
                    list = new ArrayList<>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Any other constraint keeps the binders whose title contains it, ignoring case.
                String query = constraint.toString().toLowerCase(Locale.ENGLISH);
                List<UserBinder> list = new ArrayList<>();
                synchronized (lock) {
                    for (UserBinder binder : originalItems) {
                        String title = BinderUtil.getMeetTitle(binder);
                        // Binders without a title are skipped. Example: query "Team" becomes
                        // "team", which matches the title "Design team" but not "Budget".
                        if (title != null && title.toLowerCase(Locale.ENGLISH).contains(query)) {
                            list.add(binder);
                        }
                    }
                }
                results.values = list;
                results.count = list.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The adapter now shows the filtered list in place of its previous items. This holds
            // even when the list is empty.
            items = (List<UserBinder>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
                if (filterListener != null) {
                    filterListener.onResultsPublished();
                }
            } else {
                // When nothing matches, the list is invalidated and filterListener is not called.
                notifyDataSetInvalidated();
            }
        }
    }

    public BinderListAdapter(Context context) {
        super(context);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        // newView and bindView must be overridden by a subclass; BinderListFragment's anonymous
        // adapter does this.
        throw new AbstractMethodError();
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        throw new AbstractMethodError();
    }

    /**
     * Define if a list item is enabled or not.
     */
    @Override
    protected boolean isItemEnabled(UserBinder binder) {
        return true;
    }

    public int positionOf(UserBinder binder) {
        // The position is found in the currently shown items, which may be a filtered subset. The
        // result is -1 when the binder is absent.
        return items.indexOf(binder);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new BinderFilter();
        }
        return filter;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A null item falls back to type 0. Conversations get type 1, so every type stays below
        // the count of 2 that getViewTypeCount reports.
        UserBinder userBinder = getItem(position);
        if (userBinder == null) {
            return 0;
        }
        return userBinder.isConversation() ? 1 : 0;
    }

    public void setFilterListener(FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }
}
