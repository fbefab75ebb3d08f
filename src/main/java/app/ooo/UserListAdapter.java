/*
 * Shows a filterable list of user binders, each with a cover, a title and an optional badge, and
 * reports taps to an OnUserClickListener. setUsers stores the full list in allUsers under lock and
 * re-runs the current search. UserFilter copies allUsers under the same lock and keeps the entries
 * whose title contains the search text. publishResults then swaps the displayed list and redraws.
 * The displayed list therefore changes only when a filter pass finishes, not when setUsers
 * returns.
 */
package app.ooo;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.ViewIds2;

import app.model2.UserBinder;

import app.util2.BinderUtil;

import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {
    /**
     * Guards allUsers, which setUsers writes and performFiltering reads on the Filter's worker
     * thread.
     */
    protected final Object lock = new Object();
    protected Filter filter;
    protected String searchText;
    /**
     * The displayed list. publishResults replaces it with the filter's result list rather than
     * copying into it.
     */
    private List<UserBinder> users = new ArrayList<>();
    private List<UserBinder> allUsers = new ArrayList<>();
    private OnUserClickListener listener;

    public UserListAdapter(@NonNull OnUserClickListener listener) {
        this.listener = listener;
    }

    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new UserListAdapter.UserFilter();
        }

        return this.filter;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Stores the text first because matchesQuery reads this field, not the constraint passed to
     * the filter.
     */
    public void filterBy(String searchText) {
        this.searchText = searchText;
        Filter filter = this.getFilter();
        if (filter != null) {
            filter.filter(this.searchText);
        }
    }

    /**
     * Empty search text matches every binder, and a binder with no title matches nothing else.
     * Matching is a case-insensitive substring test, so "ann" matches "Joanne".
     */
    protected boolean matchesQuery(UserBinder binder) {
        if (TextUtils.isEmpty(searchText)) {
            return true;
        }

        String title = BinderUtil.getMeetTitle(binder);
        if (TextUtils.isEmpty(title)) {
            return false;
        }

        return title.toLowerCase(Locale.ENGLISH)
                .contains(searchText.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        UserBinder user = users.get(position);
        ParticipantViewBinder.showBinderCoverPlain(holder.coverView, user);

        String title = BinderUtil.getMeetTitle(user);
        holder.nameView.setText(title);

        // The badge shows only for channel status 20 or 10; the status is read once per
        // comparison.
        boolean shouldShowIcon = BinderUtil.getMeetChannelStatus(user) == 20
                || BinderUtil.getMeetChannelStatus(user) == 10;
        holder.iconView.setVisibility(shouldShowIcon ? View.VISIBLE : View.GONE);

        // The tag carries the binder to onItemClick, which reads it back from the clicked view.
        holder.itemView.setTag(user);
        holder.itemView.setOnClickListener(v -> onItemClick(v));
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutRes.user_item, parent, false);

        return new UserViewHolder(view);
    }

    /**
     * Null clears the list. Re-filtering with the stored text keeps the current search applied to
     * the new data.
     */
    public void setUsers(@Nullable List<UserBinder> users) {
        synchronized (lock) {
            allUsers.clear();
            if (users != null) {
                allUsers.addAll(users);
            }
        }

        filterBy(searchText);
    }

    private void onItemClick(View view) {
        UserBinder user = (UserBinder) view.getTag();
        if (listener != null) {
            listener.onUserClick(view, user);
        }
    }

    public interface OnUserClickListener {
        void onUserClick(View view, UserBinder user);
    }

    class UserViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView coverView;

        private TextView nameView;

        private ImageView iconView;

        public UserViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(ViewIds2.user_cover);
            nameView = itemView.findViewById(ViewIds2.user_name);
            iconView = itemView.findViewById(ViewIds2.user_badge);
        }
    }

    private class UserFilter extends Filter {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return BinderUtil.getMeetTitle((UserBinder) resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Both branches work on a copy taken under lock, so the loop and the published list
            // never share allUsers.
            if (constraint != null && constraint.length() != 0) {
                List<UserBinder> clone;
                synchronized (lock) {
                    clone = new ArrayList<>(allUsers);
                }

                int size = clone.size();
                ArrayList<UserBinder> newValues = new ArrayList<>();

                for (int i = 0; i < size; ++i) {
                    UserBinder value = clone.get(i);
                    if (matchesQuery(value)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            } else {
                List<UserBinder> clone;
                synchronized (lock) {
                    clone = new ArrayList<>(allUsers);
                }

                results.values = clone;
                results.count = clone.size();
            }

            return results;
        }

        /**
         * Runs on the main thread after performFiltering. The cast holds because both branches
         * store a List of UserBinder.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            users = (List<UserBinder>) results.values;
            notifyDataSetChanged();
        }
    }
}
