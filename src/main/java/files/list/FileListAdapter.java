/*
 * Shows a filterable list of ListItem rows, each wrapping a file or a user, with an optional empty
 * header row at the top. setItems and setQuery run QueryFilter: performFiltering builds a new list
 * from items, and publishResults copies it into visibleItems, which every count, view-type and
 * binding method reads. onBindViewHolder fills each row. It takes the action button state from
 * menuCounts, which setMenuCount fills. It uses members and the relation manager to decide whether
 * the invite popup is offered. Action button taps go to the pick listener, and the popup's remove
 * entry goes to the owner action listener.
 */
package files.list;

import app.workspace.MepCoreManager;

import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.res.Placeholders;
import app.res.ViewIds2;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.AppRegistry;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.call.util.SessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.model2.User;
import app.model2.BinderInfo;
import app.model2.GroupMember;
import app.model2.UserBinder;

import app.util2.BinderUtil;
import app.util2.DateFormatter;

import app.interactor.MyProfileInteractorImpl;

import livechat.MepClientDelegate;

import core.AppContext;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ItemHolder> {
    /**
     * Full source list handed over by setItems; the filter reads it and never changes it.
     */
    private List<ListItem> items = new ArrayList<>();
    private String query;
    /**
     * When true, an empty query shows no rows, and the filter adds no header row.
     */
    private boolean showAll;
    protected Filter filter;
    private PendingInvitesFragment.ItemListener pickListener;
    private OwnerActionListener actionListener;
    /**
     * Per-item button state; only the values 1 and 3 are kept, keyed by ListItem equality, so two
     * items with the same file or user share one entry.
     */
    private final Map<ListItem, Integer> menuCounts = new HashMap<>();
    /**
     * Group members used by isOwner; a null or empty list makes every owner check false.
     */
    private List<GroupMember> members;

    /**
     * The rows actually shown; position arguments index into this list, not into items.
     */
    private final List<ListItem> visibleItems = new ArrayList<>();

    /**
     * Guards visibleItems, which publishResults rebuilds on the main thread from the list the
     * filter builds on a worker thread.
     */
    protected final Object lock = new Object();

    /**
     * Caches the row's views once per inflated view so binding does no lookups.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private MaterialButton actionButton;
        private final ViewGroup container;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds2.title);
            subtitleView = itemView.findViewById(ViewIds2.subtitle);
            actionButton = itemView.findViewById(ViewIds2.action);
            container = itemView.findViewById(ViewIds2.container);
            progressView = itemView.findViewById(ViewIds2.progress);
            inviteButton = itemView.findViewById(ViewIds2.invite);
        }
        private CircularProgressIndicator progressView;
        private MaterialButton inviteButton;
    }

    private void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Anchors the popup at the tapped view with end gravity; the menu's click handler gets the
     * same file, item and user the row was bound with.
     */
    private void showPopup(ItemHolder holder, View anchor, BinderInfo file, ListItem item, UserBinder user) {
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(holder.inviteButton.getContext(), anchor, Gravity.END);
        popup.getMenuInflater().inflate(MenuRes.menu_cm_members_file_list, popup.getMenu());
        popup.setOnMenuItemClickListener(menuItem -> onMenuItemClick(file, item, user, menuItem));
        popup.show();
    }

    /**
     * Only the remove entry acts: it passes the item's file when the row has one, otherwise its
     * stats when the row has a user, and does nothing without a listener.
     */
    private boolean onMenuItemClick(BinderInfo file, ListItem item, UserBinder user, MenuItem menuItem) {
        if (menuItem.getItemId() == ViewIds2.remove) {
            if (actionListener != null ) {
                if (file != null) {
                    actionListener.onOwnerAction(item.getFile());
                } else if (user != null) {
                    actionListener.onOwnerAction(item.getStats());
                }
            }
        }
        // Returning false leaves the click unconsumed, so the menu's normal handling still runs.
        return false;
    }

    // State 1 shows the progress indicator, state 3 disables the button.
    private void updateButtons( final ItemHolder holder,  ListItem item) {

        ((MepClientDelegate) AppRegistry.getDelegate()).isPresent();

        holder.container.setVisibility(View.VISIBLE);

        // An absent entry counts as 0, which gives the resend title, an enabled and checkable
        // button, and a hidden progress indicator.
        Integer menuCount = menuCounts.get(item);
        if (menuCount == null) {
            menuCount = 0;
        } else if (menuCount == 0) {
            menuCounts.remove(item);
        }
        // Count 1 clears the title while the progress indicator shows; count 3 overrides the text
        // below.
        String buttonTitle = menuCount.intValue() == 1 ? "" : holder.actionButton.getContext().getString(StringRes.resend_invite);
        if (menuCount == 3) {
            buttonTitle = holder.actionButton.getContext().getString(StringRes.invite_sent);
        }
        holder.actionButton.setText(buttonTitle);
        holder.actionButton.setEnabled(menuCount == 3 ? false : true);
        // The button is made non-checkable only while the progress indicator is visible.
        holder.actionButton.setCheckable(menuCount == 1 ? false : true);
        holder.progressView.setVisibility(menuCount == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks only the first member whose user id matches, returning whether that member's access
     * type is 40; no match gives false.
     */
    private boolean isOwner(String userId) {
        if (members == null || members.isEmpty()) {
            return false;
        }

        for (GroupMember member :members) {
            if (member.getUserId().equals(userId)) {
                return member.getAccessType() == 40;
            }
        }
        return false;
    }

    private void notifyItemClicked(ListItem item, View view) {
        if (pickListener != null) {
            pickListener.onItemSelected(item);
        }
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Header rows are left exactly as inflated.
        if (getItemViewType(position) == 1) return;

        final ListItem item = visibleItems.get(position);
        final BinderInfo file = item.getFile();
        final UserBinder user = item.getUser();

        String name = item.getName();
        holder.titleView.setText(name);

        // The row's value is formatted into the subtitle, and the subtitle is hidden when the
        // value is 0.
        long size = item.getSizeBytes();

        holder.subtitleView.setText(AppContext.formatString(StringRes.fmt_file_size, DateFormatter.formatDate(size)));
        holder.subtitleView.setVisibility( size != 0 ? View.VISIBLE : View.GONE);
        holder.actionButton.setOnClickListener(v -> notifyItemClicked(item, v));

        updateButtons(holder, item);

        // A user row counts as owned when the user has a meet channel the relation manager can
        // find, and that channel has access type 200 or belongs to a member isOwner accepts.
        boolean ownership = false;
        BinderInfo channel;
        if (user != null && BinderUtil.hasMeetChannel(user)
                && ((channel = MepCoreManager.getInstance().getRelationManager().findMeetChannel(user)) != null)
                && ((channel.getAccessType() == 200)
                || isOwner(channel.getUserId()))
        ) {
            ownership = true;
        }

        boolean isPersonalLink = SessionUtils.hasSessionLink(MyProfileInteractorImpl.getInstance().getCurrentUser());

        // Holders are recycled, so the bottom margin is cleared first; otherwise a row that once
        // sat last would keep the extra margin.
        RecyclerView.LayoutParams resetParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        resetParams.bottomMargin = 0;
        holder.itemView.setLayoutParams(resetParams);

        // The invite button shows only when the org config enables invites, the current user has
        // no session link, and the row is not owned.
        if (MepCoreManager.getInstance().getGroupManager().getOrgConfig().isInviteEnabled() && !isPersonalLink && !ownership) {

            holder.inviteButton.setVisibility(View.VISIBLE);
            holder.inviteButton.setOnClickListener((view) -> { showPopupMenu(holder, file, item, user, view);});

            // Only the last row, and only while its invite button shows, gets the extra bottom
            // margin.
            if (position == getItemCount() - 1) {
                RecyclerView.LayoutParams params =
                        (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                params.bottomMargin = holder.itemView.getResources().getDimensionPixelSize(Placeholders.list_bottom_margin);
                holder.itemView.setLayoutParams(params);
            }

        } else {

            holder.inviteButton.setVisibility(View.GONE);
        }

    }

    private void showPopupMenu(ItemHolder holder, BinderInfo binder, ListItem item, UserBinder user, View view) {
        showPopup(holder, view, binder, item, user);
    }

    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // View type 1 comes from getItemViewType for the empty header item and gets its own
        // layout.
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(
                    LayoutRes.item_select_pending_invite_no_attach, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(
                    LayoutRes.item_select_pending_invite, parent, false);
        }
        return new ItemHolder(itemView);
    }

    /**
     * Filter.filter runs performFiltering on a worker thread and publishResults on the main
     * thread, so visibleItems changes later, not on return.
     */
    public void setQuery(String query, boolean showAll) {
        this.query = query;
        this.showAll = showAll;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.query);
        }
    }

    public void setMembers(List<GroupMember> members) {
        this.members = members;
    }

    interface OwnerActionListener {
        void onOwnerAction(User user);
    }

    public void setActionListener(OwnerActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setPickListener(PendingInvitesFragment.ItemListener pickListener) {
        this.pickListener = pickListener;
    }

    /**
     * Replaces the source list and refilters with the current query, but always resets showAll to
     * false.
     */
    public void setItems(List<ListItem> items) {
        this.items = items;
        setQuery(query, false);
    }

    /**
     * Any count other than 1 or 3 removes the entry, which then displays like 0.
     */
    public void setMenuCount(ListItem item, int count) {
        if (count == 1 || count == 3) {
            menuCounts.put(item, count);
        } else {
            menuCounts.remove(item);
        }

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one; the redraw of all rows runs 200 ms later.
        new Handler().postDelayed(()
                -> {
            FileListAdapter.this.refresh();
        },200);
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new QueryFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * For example, with showAll false the header item at position 0 has neither file nor user and
     * yields 1; every other row yields 2.
     */
    public int getItemViewType(int position) {
        ListItem item = visibleItems.get(position);
        if (item.getFile() == null && item.getUser() == null && !showAll) {
            return 1;
        }
        return 2;
    }

    public List<ListItem> getVisibleItems() {
        return visibleItems;
    }

    class QueryFilter extends Filter {
        protected FilterResults performFiltering( CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            final List<ListItem> filtered = new ArrayList<>();
            // An empty query gives all items, or no rows when showAll is true; a non-empty query
            // keeps only the items matchesQuery accepts.
            if (constraint == null || (constraint.length() == 0)) {
                synchronized (lock) {
                    if (showAll) {
                        filtered.clear();
                    } else {
                        filtered.clear();
                        filtered.addAll(items);
                    }
                }
            } else {
                synchronized (lock) {
                    filtered.clear();
                    for (int index = 0; index < items.size(); index++) {
                        final ListItem item = items.get(index);
                        if (matchesQuery(item)) {
                            filtered.add(item);
                        }
                    }
                }
            }

            // An empty item at the top renders as the header row.
            if (filtered.size() > 0 && !showAll) {
                filtered.add(0, new ListItem());
            }
            // The result is a new list that publishResults copies into the list the adapter binds.
            filterResults.values = filtered;
            // The count includes the header, so 2 matches out of 3 items give a count of 3.
            filterResults.count = filtered.size();
            return filterResults;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (lock) {
                visibleItems.clear();
                // The unchecked cast holds because performFiltering always stores a List of
                // ListItem.
                visibleItems.addAll((List<ListItem>) results.values);
                notifyDataSetChanged();
                if (pickListener != null) {
                    // A count of 0 means nothing matched, since the header is added only to a
                    // non-empty list; the flag is true only when that happens with a non-empty
                    // query.
                    pickListener.onEmptyStateChanged(results.count, results.count == 0 && !TextUtils.isEmpty(query));
                }
            }
        }
    }

    /**
     * Matches against the query field rather than the filter constraint; setQuery passes that same
     * field to the filter, so the two agree.
     */
    protected boolean matchesQuery( ListItem item) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }

        String text = item.getName();

        if (TextUtils.isEmpty(text)) {
            return false;
        }

        // Case-insensitive substring test in the English locale, for example the name "Report.PDF"
        // with the query "pdf" matches; a non-empty query never matches an item with an empty
        // name.
        return text.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH));
    }
}
