/*
 * Lists the signers picked for a workflow document inside a board session, with the rows in
 * signing order. setItems copies the incoming contacts and drops role entries that
 * FileUtil.hasUser reports for the session's board. onBindViewHolder looks up each item's board
 * member, then fills the name, status, index, a cover stroke color cycled by position, and the
 * cover and info icons. Rows bound for deactivated or removed users, or for empty teams, are
 * recorded in selectedIds, and hasSelection reports that map. setSession must be called before
 * setItems or binding, and setDocument before any role rows are bound.
 */
package app.attachment;

import core.AppContext;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.res.ResIds;
import app.res.ColorRes;
import app.res.PluralsRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.res.LayoutRes;
import app.res.Placeholders;

import app.color.ThemeColors;

import app.model2.Board;
import app.model2.BoardUser;
import app.model2.User;
import app.model2.Workflow;

import app.util2.WorkflowUtil;
import app.util2.StringUtils;
import app.util2.DisplayNameUtils;
import app.util2.PhoneFormatUtils;

import files.FileUtil;

import app.call.util.SessionUtils;

import com.belrazo.mepsdk.contact.TeamMemberListActivity;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SelectedSignerAdapter extends RecyclerView.Adapter<SelectedSignerAdapter.SignerViewHolder> {
    /**
     * Workflow used to resolve the names and covers of role entries through WorkflowUtil.
     */
    private Workflow document;
    /**
     * Board whose id is used to filter items and to look up board members.
     */
    private Board session;

    private List<User> items = new ArrayList<>();
    private boolean showIndex = false;
    /**
     * Keys are ids of bound users that are deactivated, removed or empty teams, and every value is
     * true. Entries are added only while binding, so the map reflects only rows bound since the
     * last clear.
     */
    private HashMap<String, Boolean> selectedIds = new HashMap<>();
    /**
     * Color strings from a resource array, parsed at bind time and cycled by row position.
     */
    private String[] colors = AppContext.getContext().getResources().getStringArray(ResIds.signer_colors);

    /**
     * 更新名字和状态颜色
     * @param holder SignerViewHolder
     * @param item User
     */
    private void updateNameColors(SignerViewHolder holder, User item) {
        // A null item, meaning no board member was found, gets the normal colors. Unavailable
        // entries get the highlight color and are recorded in selectedIds before returning.
        if (item != null) {
            if (item.isDeactivated() || item.isRemoved()) {
                selectedIds.put(item.getId(), true);
                holder.nameView.setTextColor(ThemeColors.getViewColor(holder.nameView, ColorRes.highlightTextColor));
                holder.statusView.setTextColor(ThemeColors.getViewColor(holder.nameView, ColorRes.highlightTextColor));
                return;
            } else if (item instanceof BoardUser) {
                if (((BoardUser) item).isTeam() && ((BoardUser) item).isTeamEmpty()) {
                    selectedIds.put(item.getId(), true);
                    holder.nameView.setTextColor(ThemeColors.getViewColor(holder.nameView, ColorRes.highlightTextColor));
                    holder.statusView.setTextColor(ThemeColors.getViewColor(holder.nameView, ColorRes.highlightTextColor));
                    return;
                }
            }

            holder.nameView.setTextColor(ThemeColors.getViewColor(holder.nameView, ColorRes.primaryTextColor));
            holder.statusView.setTextColor(ThemeColors.getViewColor(holder.nameView, ColorRes.secondaryTextColor));
        } else {
            holder.nameView.setTextColor(ThemeColors.getViewColor(holder.nameView, ColorRes.primaryTextColor));
            holder.statusView.setTextColor(ThemeColors.getViewColor(holder.nameView, ColorRes.secondaryTextColor));
        }
    }

    /**
     * Role entries show their workflow variable value and a fixed role status. Other entries show
     * a display name and a status chosen from the board member: a deactivated or removed label, an
     * empty-team label, a team member count, or else the session label. Colors follow boardUser,
     * not user.
     */
    private void bindNameAndStatus(SignerViewHolder holder, User user, User boardUser) {
        if (user.isRole()) {
            holder.nameView.setText(WorkflowUtil.getVariableValue(holder.nameView.getContext(), this.document, user.getId()));
            holder.statusView.setText(holder.statusView.getResources().getText(StringRes.role_status));
        } else {
            // 角色名字
            holder.nameView.setText(getDisplayName(user, boardUser));
            // 角色状态
            if (boardUser != null && (boardUser.isDeactivated() || boardUser.isRemoved())) {
                holder.statusView.setText(boardUser.isDeactivated() ? StringRes.status_deactivated : StringRes.status_removed);
            } else if (boardUser != null && boardUser instanceof BoardUser) {
                if (((BoardUser) boardUser).isTeam()) {
                    if (((BoardUser) boardUser).isTeamEmpty()) {
                        // An empty team has no members to list, so its menu button is disabled.
                        holder.menuButton.setEnabled(false);
                        holder.statusView.setText(((BoardUser) boardUser).getTeam().isClientTeam() ? StringRes.client_team_empty : StringRes.team_empty);
                    } else {
                        holder.menuButton.setEnabled(true);
                        // The member count both selects the plural form and fills the format
                        // argument, e.g. 3 members picks the form for 3 and shows "3".
                        holder.statusView.setText(holder.statusView.getResources().getQuantityString(((BoardUser) boardUser).getTeam().isClientTeam() ? PluralsRes.client_team_members_count : PluralsRes.team_members_count, ((BoardUser) boardUser).getMemberCount(), Integer.valueOf(((BoardUser) boardUser).getMemberCount())));
                    }
                } else {
                    holder.statusView.setText(SessionUtils.getSessionLabel(boardUser != null ? boardUser : user));
                }
            } else {
                holder.statusView.setText(SessionUtils.getSessionLabel(boardUser != null ? boardUser : user));
            }
        }

        // 更换颜色
        updateNameColors(holder, boardUser);
    }

    /**
     * Works on a copy, so the caller's list is untouched. Only role entries whose id
     * FileUtil.hasUser finds in the session's board are removed; non-role users are kept.
     */
    private List<User> withoutCurrentUser(List<User> contacts) {
        List<User> newContacts = new ArrayList<>(contacts);
        Iterator<User> iterator = newContacts.iterator();
        while (iterator.hasNext()) {
            User user = iterator.next();
            if (user.isRole() && FileUtil.hasUser(this.session.getBoardId(), user.getId())) {
                iterator.remove();
            }
        }
        return newContacts;
    }

    /**
     * Tries the board member's contact name first. If the contact has no id, it falls back to a
     * username taken from the email, then to the formatted phone number, then to the raw name.
     * Otherwise it uses the full name.
     */
    private String getDisplayName(User contact, User boardMember) {
        String displayName;
        if (boardMember != null) {
            displayName = DisplayNameUtils.getContactName(boardMember);
        } else if (TextUtils.isEmpty(contact.getId())) {
            String email = SessionUtils.getDisplayTitle(contact);
            String phoneNumber = SessionUtils.getSubtitle(contact);
            if (!TextUtils.isEmpty(email)) {
                displayName = StringUtils.getUsernameFromEmail(email);
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                displayName = PhoneFormatUtils.formatPhoneNumber(phoneNumber);
            } else {
                displayName = contact.getName();
            }
        } else {
            displayName = DisplayNameUtils.getFullName(contact);
        }

        return displayName;
    }

    public void setDocument(Workflow document) {
        this.document = document;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Unlike setItems, this appends without the role filter. It clears selectedIds, and the full
     * refresh lets bound rows record their entries again.
     */
    public void addItem(User contact) {
        items.add(contact);
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole content with the filtered copy and resets the recorded entries.
     */
    public void setItems(List<User> contacts) {
        items.clear();
        items.addAll(withoutCurrentUser(contacts));
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, so changes made through it are not announced to the
     * RecyclerView.
     */
    public List<User> getItems() {
        return items;
    }

    public boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    /**
     * Adjacent swaps shift the items in between by one, e.g. moving 1 to 3 in [A,B,C,D] swaps
     * (1,2) and then (2,3), giving [A,C,D,B]. An exception from a swap is logged, and
     * notifyItemMoved is still called.
     */
    public void moveItem(int fromPosition, int toPosition) {
        try {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }

        } catch (Exception e) {
            Log.w("SelectedSignerAdapter", "", e);
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onBindViewHolder(SignerViewHolder holder, int position) {
        final User item = items.get(position);
        // A null item returns early and leaves the holder showing whatever it showed before.
        if (null == item) {
            return;
        }

        // This is null when the item is not a board member; the bind helpers fall back to the item
        // itself.
        User user = FileUtil.findBoardUser(session.getBoardId(), item);

        // 显示index
        holder.avatarView.setVisibility(showIndex ? View.VISIBLE : View.GONE);
        // binding name and status
        bindNameAndStatus(holder, item, user);

        // 序号视图是否可见
        holder.indexView.setVisibility(showIndex ? View.VISIBLE : View.GONE);
        // The shown index is 1-based.
        holder.indexView.setText(String.valueOf(position + 1));

        // With 5 colors, position 7 uses colors[2].
        int signColor = Color.parseColor(colors[position % colors.length]);

        // Tagging the cover with the item id ties the recycled view to the entry it is currently
        // bound to.
        holder.coverView.setTag(item.getId());
        // 边框线宽
        ((GradientDrawable) holder.coverView.getBackground()).setStroke(AppContext.getDimensionPixelSize(Placeholders.border_size), signColor);

        bindCoverAndInfo(holder, item, user);
    }

    /**
     * Opens the member list of the given team. Callers pass only board members that are teams,
     * since the cast requires a BoardUser.
     */
    private static void openTeamMembers(SignerViewHolder holder, User user, View view) {
        holder.menuButton.getContext().startActivity(TeamMemberListActivity.createIntent(holder.menuButton.getContext(), ((BoardUser) user).getTeam()));
    }

    /**
     * 头像和信息
     *
     * @param holder SignerViewHolder
     * @param user   User
     * @param member User
     */
    private void bindCoverAndInfo(SignerViewHolder holder, User user, User member) {
        // Role entries hide both the menu and the info icon, and take their cover from the
        // workflow variable.
        if (user.isRole()) {
            holder.menuButton.setVisibility(View.GONE);
            holder.infoIcon.setVisibility(View.GONE);
            ParticipantViewBinder.showPersonCover(holder.coverView, WorkflowUtil.findVariable(this.document, user.getId()));
        } else {
            if (member instanceof BoardUser && ((BoardUser) member).isTeam()) {
                // For teams, the info icon appears only when SessionUtils.isNotifiableItem accepts
                // the team.
                holder.infoIcon.setVisibility(SessionUtils.isNotifiableItem(((BoardUser) member).getTeam()) ? View.VISIBLE : View.GONE);
                holder.menuButton.setVisibility(View.VISIBLE);
                // The listener is reassigned on every bind, so a recycled holder opens the team it
                // is currently bound to.
                holder.menuButton.setOnClickListener(v -> {
                    SelectedSignerAdapter.openTeamMembers(holder, member, v);
                });
                ParticipantViewBinder.showItemCover(holder.coverView, (BoardUser) member);
            } else {
                // 不支持点击
                holder.infoIcon.setVisibility(SessionUtils.isUnsupportedSession(member) ? View.VISIBLE : View.GONE);
                holder.menuButton.setVisibility(View.GONE);
                // Falls back to the list item when no board member was found.
                ParticipantViewBinder.showItemWithSelf(holder.coverView, member != null ? member : user, false);
            }
        }
    }


    @Override
    public SignerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row itself.
        View itemView = inflater.inflate(LayoutRes.item_selected_signer, parent, false);
        return new SignerViewHolder(itemView);
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored.
        if (position < 0 || position >= items.size()) {
            return;
        }
        final User item = items.get(position);
        // Drops the recorded entry so that hasSelection no longer counts the removed row.
        if (selectedIds.containsKey(item.getId())) {
            selectedIds.remove(item.getId());
        }
        items.remove(position);
        // A full refresh renumbers later rows and recolors their strokes, because both depend on
        // position.
        notifyDataSetChanged();
    }

    public void setSession(Board session) {
        this.session = session;
    }

    public void setShowIndex(boolean showIndex) {
        this.showIndex = showIndex;
    }

    /**
     * Looks up each child view once at creation so binding can reuse them.
     */
    class SignerViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarView;
        private MXCoverView coverView;
        // 名字
        private TextView nameView;
        private TextView statusView;
        // 序号
        private TextView indexView;
        // team member list
        private AppCompatImageView menuButton;
        private AppCompatImageView infoIcon;

        public SignerViewHolder(View itemView) {
            super(itemView);
            this.avatarView = itemView.findViewById(ViewIds2.avatar);
            this.coverView = itemView.findViewById(ViewIds2.cover);
            this.nameView = itemView.findViewById(ViewIds2.name);
            this.statusView = itemView.findViewById(ViewIds2.status);
            this.indexView = itemView.findViewById(ViewIds2.index);
            this.menuButton = itemView.findViewById(ViewIds2.menu_button);
            this.infoIcon = itemView.findViewById(ViewIds2.info_icon);
        }
    }
}
