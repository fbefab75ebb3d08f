/*
 * Feeds a RecyclerView with team and user rows, optional add-team and create-team action rows, and
 * a trailing load-more footer. Callers fill the base teams list and the search results.
 * updateDataChange then merges them, filters results by the search query, sorts, and appends
 * action rows into displayItems, which every position lookup reads. Row clicks either toggle a
 * check state or record a single selection, depending on selectionMode, and are reported to an
 * ItemActionListener. AdapterCallbacks sees each rebuilt list and each bound team row. Most
 * setters only store state, so a rebuild via refresh is needed before they show.
 */
package contacts;

import app.util.StringUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.color.ThemeColors;
import app.call.util.SessionUtils;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.FeatureConfig;
import app.res.LayoutRes;
import app.res.PluralsRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.model2.BaseObject;
import app.model2.User;
import app.model2.UserTeam;
import app.util2.DisplayNameUtils;

import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TeamListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ma.l";

    private Context context;

    private String keyword;
    private String searchQuery = "";

    /**
     * True while more items can be loaded; it hides the action rows, makes a sort drop trailing
     * teams, and shows the footer's progress bar.
     */
    private boolean loadMoreShown;
    /**
     * Controls the footer's loadMoreContainer separately from the progress bar; set through
     * setLoadMoreSpinner.
     */
    private boolean showLoadMoreSpinner = false;
    /**
     * 1 shows checkboxes and toggles check state on click; 0 records the clicked row as selected;
     * any other value, including the default -1, only forwards clicks to the listener.
     */
    private int selectionMode = -1;
    private boolean searchable = false;
    private boolean showAddTeam = false;
    private boolean showCreateTeam = false;

    private ItemActionListener listener;
    private AdapterCallbacks callbacks;

    /**
     * Base rows set by callers; they are never shown directly, only copied into displayItems by
     * updateDataChange.
     */
    private List<MemberHolder> teams = new ArrayList<>();
    /**
     * Rows currently shown; updateDataChange replaces this list, so direct edits such as addItem
     * last only until the next rebuild.
     */
    private List<MemberHolder> displayItems = new ArrayList<>();
    /**
     * Search rows merged after the teams; filtered by searchQuery only when searchable and the
     * query is non-empty.
     */
    private List<MemberHolder> searchResults = new ArrayList<>();

    /**
     * Row drawn with the ribbon and selected background when selectionMode is not 1; matched with
     * equals, not identity.
     */
    private MemberHolder selectedItem;

    /**
     * Sentinel rows recognised by identity in getItemViewType and onBindViewHolder; their own
     * fields are never displayed.
     */
    MemberHolder addTeamItem = new MemberHolder();
    MemberHolder createTeamItem = new MemberHolder();

    /**
     * canSelect can veto any click on an enabled row; onBeforeCheck returning true vetoes a check
     * but is never asked on an uncheck; onItemChecked then onAfterCheck follow each toggle in that
     * order.
     */
    public interface ItemActionListener {
        boolean canSelect(MemberHolder team);
        boolean onBeforeCheck(Object discussion, boolean isChecked);
        void onItemChecked(MemberHolder team, boolean isChecked);
        void onAfterCheck(Object discussion, boolean isChecked);
        void onItemClicked(MemberHolder team);
        void onAddTeamClicked();
        void onCreateTeamClicked();
    }

    /**
     * onItemsUpdated gets the rebuilt displayItems itself, not a copy; onBindItem runs last in a
     * team row's bind, so it can override anything set there.
     */
    public interface AdapterCallbacks {
        void onBindItem(TeamHolder holder, final MemberHolder item);
        void onItemsUpdated(List<MemberHolder> items);
    }

    public TeamListAdapter(Context context, AdapterCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /**
     * Sorts in place by name ignoring case, flagging each item as sorting while it runs. Example
     * with loadMoreShown: sorted [alice, zteam1, zteam2], where the last two wrap UserTeam,
     * becomes [alice]; a user at the end stops the removal at once.
     */
    private void sortWithTeams(List<MemberHolder> items) {
        Log.d(TAG, "sortWithTeams start");

        for (MemberHolder team : items) {
            team.setSorting(true);
        }

        Collections.sort(items, (team1, team2) -> compareByName(team1, team2));

        // while more items can be loaded, drop the teams trailing the sorted list
        if (loadMoreShown) {
            List<MemberHolder> teamsToRemove = new ArrayList<>();
            // Walks back from the end and stops at the first non-team, so teams sorted between
            // users stay.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).getItem() instanceof UserTeam) {
                    teamsToRemove.add(items.get(i));
                } else {
                    break;
                }
            }

            // removeAll matches by equals, so any equal item elsewhere in the list goes as well.
            items.removeAll(teamsToRemove);
        }

        for (MemberHolder team : items) {
            team.setSorting(false);
        }

        Log.d(TAG, "sortWithTeams end");
    }

    /**
     * Same ordering as compareByName; used by addItems for the base list.
     */
    private static int compareByTitle(MemberHolder lhs, MemberHolder rhs) {
        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }

    private static int compareByName(MemberHolder lhs, MemberHolder rhs) {
        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }

    /**
     * Only the base teams list is filtered; equal entries still in searchResults come back after
     * the rebuild.
     */
    public void removeItems(List<MemberHolder> removingItems) {
        teams.removeAll(removingItems);
        updateDataChange();
    }

    /**
     * Takes effect at the next bind; no rebind is requested here.
     */
    public void setSelectionMode(final int selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setShowAddTeam(boolean showAddTeam) {
        this.showAddTeam = showAddTeam;
    }

    public void setShowCreateTeam(boolean showCreateTeam) {
        this.showCreateTeam = showCreateTeam;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Read only by updateDataChange and only when searchable; an empty query keeps every search
     * result.
     */
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * Copies the given list but does not rebuild; call refresh to show it.
     */
    public void setTeams(List<MemberHolder> teams) {
        this.teams.clear();
        this.teams.addAll(teams);
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public void setSelectedItem(final MemberHolder selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * Unlike setTeams, replaces the results and rebuilds at once.
     */
    public void setSearchResults(List<MemberHolder> results) {
        this.searchResults.clear();
        this.searchResults.addAll(results);
        updateDataChange();
    }

    /**
     * Rebinds only the footer, which always sits at the last adapter position.
     */
    public void setLoadMoreSpinner(boolean show) {
        showLoadMoreSpinner = show;
        notifyItemChanged(getItemCount() - 1);
    }

    public void showLoadMore(boolean isLoadMore) {
        Log.d(TAG, "showLoadMore isLoadMore = {}", isLoadMore);
        // Rebuilds only on a change, since the flag decides trailing-team removal and whether
        // action rows are appended.
        if (loadMoreShown != isLoadMore) {
            this.loadMoreShown = isLoadMore;
            updateDataChange();
        }
    }

    public void refresh() {
        updateDataChange();

    }

    /**
     * Rebuilds displayItems from teams plus search results and notifies everything. Example: teams
     * [B], results [a, c], searchable with query "a" gives [B, a], sorted to [a, B]; c is filtered
     * out and teams are never filtered. With no search results no sort runs and teams keep their
     * given order.
     */
    public void updateDataChange() {
        Log.d(TAG, "updateDataChange");

        List<MemberHolder> teamItems;
        List<MemberHolder> alteredTeams = new ArrayList<>();
        alteredTeams.addAll(teams);

        if (!searchResults.isEmpty()) {
            if (isSearchable() && !TextUtils.isEmpty(searchQuery)) {
                for (MemberHolder team : searchResults) {
                    if (StringUtils.containsIgnoreCase(team.getName(), searchQuery)) {
                        alteredTeams.add(team);
                    }
                }
            } else {
                alteredTeams.addAll(searchResults);
            }

            sortWithTeams(alteredTeams);
        }

        teamItems = new ArrayList<>();
        if (!alteredTeams.isEmpty()) {
            teamItems.addAll(alteredTeams);
        }

        displayItems = teamItems;

        // Action rows are added only to a non-empty list and only while load-more is off, so they
        // stay hidden until loading ends.
        if (showAddTeam && !loadMoreShown && !displayItems.isEmpty()) {
            displayItems.add(addTeamItem);
        }

        if (showCreateTeam && !loadMoreShown && !displayItems.isEmpty()) {
            displayItems.add(createTeamItem);
        }

        if (callbacks != null) {
            callbacks.onItemsUpdated(displayItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Counts one extra row for the footer whenever there is content: 3 rows give 4 positions
        // with the footer at position 3, while an empty list shows no footer at all.
        if (displayItems.size() == 0) {
            return 0;
        } else {
            return displayItems.size() + 1;
        }
    }

    // 4: load-more footer, 8: add/create team action, 2: team or member row
    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return 4;
        }

        if (displayItems.get(position) == addTeamItem || displayItems.get(position) == createTeamItem) {
            return 8;
        }

        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer: the progress bar follows loadMoreShown and the container follows
        // showLoadMoreSpinner, each on its own.
        if (holder instanceof ProgressHolder) {
            ProgressHolder progressHolder = (ProgressHolder) holder;
            progressHolder.progressBar.setVisibility(loadMoreShown ? View.VISIBLE : View.GONE);
            progressHolder.container.setVisibility(showLoadMoreSpinner?  View.VISIBLE: View.GONE);
        } else if (holder instanceof ActionHolder) {
            MemberHolder item = displayItems.get(position);
            // Identity picks which action this row is; with no listener set the click does
            // nothing.
            if (item == addTeamItem) {
                ActionHolder actionHolder = (ActionHolder) holder;
                actionHolder.label.setText(StringRes.addTeam);
                actionHolder.icon.setImageResource(DrawableIds.addTeamIcon);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAddTeamClicked();
                        }
                    }
                });
            } else if (item == createTeamItem) {
                ActionHolder actionHolder = (ActionHolder) holder;
                actionHolder.label.setText(StringRes.createTeam);
                actionHolder.icon.setImageResource(DrawableIds.createTeamIcon);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onCreateTeamClicked();
                        }
                    }
                });
            }
        } else {
            TeamHolder teamHolder = (TeamHolder) holder;
            MemberHolder item = displayItems.get(position);

            // Disabled rows are dimmed to 30% opacity, and their clicks are ignored in both modes
            // below.
            if (item.isEnabled()) {
                teamHolder.coverView.setAlpha(1.0f);
                teamHolder.nameView.setAlpha(1.0f);
                teamHolder.detailView.setAlpha(1.0f);
            } else {
                teamHolder.coverView.setAlpha(0.3f);
                teamHolder.nameView.setAlpha(0.3f);
                teamHolder.detailView.setAlpha(0.3f);
            }

            // Only mode 1 is multi-check; every other mode uses the single-selection look with
            // ribbon.
            final boolean isSelectable = selectionMode == 1;

            teamHolder.checkBox.setVisibility(isSelectable ? View.VISIBLE : View.GONE);
            if (isSelectable) {
                teamHolder.checkBox.setChecked(item.isChecked());

                // The checked tint needs the row enabled too; a checked but disabled row keeps the
                // default background.
                if (item.isChecked() && item.isEnabled()) {
                    teamHolder.container.setBackgroundColor(ThemeColors.getViewColor(teamHolder.container, ColorRes.checkedBackground));

                } else {
                    teamHolder.container.setBackgroundColor(ThemeColors.getViewColor(teamHolder.container, ColorRes.defaultBackground));
                }

                teamHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!item.isEnabled()) {
                            return;
                        }

                        if (listener != null && !listener.canSelect(item)) {
                            return;
                        }

                        // A true return from onBeforeCheck cancels checking an unchecked item;
                        // unchecking skips this step entirely.
                        if (!item.isChecked() && listener != null && listener.onBeforeCheck(item, !item.isChecked())) {
                            return;
                        }
                        item.setChecked(!item.isChecked());
                        // Rebinds this row by its current adapter position so the checkbox and
                        // background redraw after the toggle.
                        notifyItemChanged(holder.getBindingAdapterPosition());

                        if (listener != null) {
                            listener.onItemChecked(item, item.isChecked());
                        }

                        if (listener != null) {
                            listener.onAfterCheck(item, item.isChecked());
                        }
                    }
                });
            } else {
                // selectedItem may come from setSelectedItem or from a click in mode 0.
                boolean isSelected = selectedItem != null && selectedItem.equals(item);

                teamHolder.ribbon.setVisibility(isSelected ? View.VISIBLE : View.GONE);

                if (isSelected && item.isEnabled()) {
                    teamHolder.container.setBackgroundColor(ThemeColors.getViewColor(teamHolder.container, ColorRes.selectedBackground));
                    // 26 of 255 alpha, about 10%, tints the selected background.
                    teamHolder.container.getBackground().setAlpha(26);
                } else {
                    teamHolder.container.setBackgroundColor(ThemeColors.getViewColor(teamHolder.container, ColorRes.defaultBackground));
                }

                teamHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!item.isEnabled()) {
                            return;
                        }

                        if (listener != null && !listener.canSelect(item)) {
                            return;
                        }
                        // Only mode 0 stores the clicked row; the ribbon and background change
                        // when rows are next bound.
                        if (selectionMode == 0) {
                            selectedItem = item;
                        }
                        if (listener != null) {
                            listener.onItemClicked(item);
                        }
                    }
                });
            }

            // A User row shows contact name, session label and optional presence; a UserTeam row
            // shows group name, member count and its cover.
            BaseObject selectable = item.getItem();
            if (selectable instanceof User) {
                User user = (User) selectable;
                teamHolder.nameView.setText(DisplayNameUtils.getContactName(user));
                teamHolder.avatar.setVisibility(SessionUtils.isUnsupportedSession(user) ? View.VISIBLE : View.GONE);

                // Presence is drawn only if the feature is on, the session is not a guest, and the
                // user has not hidden it.
                final boolean isConnected = FeatureConfig.isPresenceEnabled() && !FeatureConfig.isGuest();
                final boolean showPresence = !user.isPresenceHidden() && isConnected;
                ParticipantViewBinder.showItemWithSelf(teamHolder.coverView, user, showPresence);
                teamHolder.detailView.setText(SessionUtils.getSessionLabel(user));

            } else if (selectable instanceof UserTeam) {
                UserTeam team = (UserTeam) selectable;
                teamHolder.nameView.setText(team.getGroupName());
                // Group type 20 picks the groupMembers plural and any other type teamMembers; the
                // count is both the plural quantity and the format argument, so 3 members fills 3
                // into the matching plural form.
                teamHolder.detailView.setText(context.getResources().getQuantityString(team.getGroupType() == 20 ? PluralsRes.groupMembers : PluralsRes.teamMembers, team.getMemberCount(), team.getMemberCount()));
                teamHolder.avatar.setVisibility(SessionUtils.isNotifiableItem(team) ? View.VISIBLE: View.GONE);
                ParticipantViewBinder.showResourceCover(teamHolder.coverView, team);
            }

            // badge may be absent from the layout, hence the null check.
            if (teamHolder.badge != null) {
                teamHolder.badge.setVisibility(View.GONE);
            }
            teamHolder.detailView.setVisibility(View.VISIBLE);

            teamHolder.checkBox.setEnabled(item.isEnabled());

            if (callbacks != null) {
                // Runs after every default so the callback can change any view of the row.
                callbacks.onBindItem(teamHolder, item);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Matches getItemViewType: 4 is the footer, 8 an action row, and anything else a team row.
        if (viewType == 4) {
            View v = LayoutInflater.from(context).inflate(LayoutRes.loadMoreItem, parent, false);
            return new ProgressHolder(v);
        } else if (viewType == 8) {
            View v = LayoutInflater.from(context).inflate(LayoutRes.actionItem, parent, false);
            return new ActionHolder(v);
        } else {
            View v = LayoutInflater.from(context).inflate(LayoutRes.teamItem, parent, false);
            return new TeamHolder(v, callbacks);
        }
    }

    /**
     * Looks up the team row's views once per holder so binding does not search the view tree
     * again.
     */
    class TeamHolder extends RecyclerView.ViewHolder {
        ConstraintLayout container;
        ImageView avatar, badge;
        TextView nameView, detailView;
        MXCoverView coverView;
        CheckBox checkBox;
        ViewStub stub;
        final AdapterCallbacks listener;

        AppCompatImageView ribbon;

        public TeamHolder(View itemView, AdapterCallbacks listener) {
            super(itemView);
            this.listener = listener;
            container = itemView.findViewById(ViewIds2.itemContainer);
            avatar = itemView.findViewById(ViewIds2.indicator);
            nameView = itemView.findViewById(ViewIds2.title);
            detailView = itemView.findViewById(ViewIds2.subtitle);
            coverView = itemView.findViewById(ViewIds2.cover);
            checkBox = itemView.findViewById(ViewIds2.checkBox);
            badge = itemView.findViewById(ViewIds2.badge);
            stub = itemView.findViewById(ViewIds2.stub);
            ribbon = itemView.findViewById(ViewIds2.ribbon);
        }
    }

    class ProgressHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private View container;

        public ProgressHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(ViewIds2.progressBar);
            container = itemView.findViewById(ViewIds2.loadMoreContainer);
        }
    }

    class ActionHolder extends RecyclerView.ViewHolder {

        private TextView label;
        private ImageView icon;

        public ActionHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(ViewIds2.title);
            icon = itemView.findViewById(ViewIds2.icon);
        }
    }

    /**
     * Inserts at the front of displayItems only, bypassing teams and searchResults, so the next
     * updateDataChange drops it; callbacks are not told.
     */
    public void addItem(MemberHolder memberHolder) {
        if (displayItems.size() >= 1) {
            displayItems.add(0, memberHolder);
        } else {
            displayItems.add(memberHolder);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends to the base list, optionally sorts all of it by name, then rebuilds; the rebuild
     * sorts again anyway when search results exist.
     */
    public void addItems(List<MemberHolder> newItems, boolean sort) {
        this.teams.addAll(newItems);
        if (sort) {
            Collections.sort(teams, (team1, team2) -> compareByTitle(team1, team2));
        }
        updateDataChange();
    }

    /**
     * Does not rebuild; displayItems keeps the old rows until refresh.
     */
    public void clearTeams() {
        if (teams != null) {
            teams.clear();
        }
    }

    /**
     * Also leaves displayItems as it is until the next rebuild.
     */
    public void clearSearchResults() {
        searchResults.clear();
    }

    /** The rows shown now (teams, contacts and search results as displayed). */
    public List<MemberHolder> getItems() {
        return displayItems;
    }

    /**
     * Returns a new list of every displayed row except the two action rows; check state is not
     * consulted, and the footer is never in displayItems.
     */
    public List<MemberHolder> getSelectedItems() {
        List<MemberHolder> result = new ArrayList<>();
        result.addAll(displayItems);
        result.remove(addTeamItem);
        result.remove(createTeamItem);
        return result;
    }

    /**
     * Returns the live list; edits to it show only after a rebuild.
     */
    public List<MemberHolder> getSearchResults() {
        return searchResults;
    }

    /**
     * True when no rows are displayed, or when the add-team row is the only one.
     */
    public boolean hasNoTeams() {
        if (displayItems == null || displayItems.isEmpty()) {
            return true;
        }
        List<MemberHolder> teams = new ArrayList<>();
        teams.addAll(displayItems);
        teams.remove(addTeamItem);
        teams.remove(addTeamItem);

        if (teams.isEmpty()) {
            return true;
        }

        return false;
    }

    public boolean isSearchable() {
        return this.searchable;
    }
}
