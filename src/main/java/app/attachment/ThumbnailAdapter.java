/*
 * Binds a list of Submission rows, each showing its actor's cover, name and badge, with a stroke
 * color cycled from a resource array. One selected position is highlighted, and binding that row
 * is what reports the selection to the listener. Clicks, selectFile and setSelectedPosition
 * therefore change the position and then rebind every row. autoSelect and pendingSelect shape that
 * report: selectFile makes the next report carry false, and markPending skips the next report
 * entirely. Role actors take their name from the role list set by setAttachments.
 */
package app.attachment;

import analytics.Analytics;

import core.AppContext;

import files.FileUtil;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.call.util.SessionUtils;

import app.model2.BaseObject;
import app.model2.BoardUser;
import app.model2.Submission;
import app.model2.User;
import app.model2.WorkflowRole;

import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.Placeholders;
import app.res.ResIds;
import app.res.ViewIds2;

import app.util2.DisplayNameUtils;

import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import selection.SelectEvent;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ViewHolder> {

    private List<Submission> items = new ArrayList<>();
    /**
     * Color strings from the resource array. The row at position p uses entry p mod length, so
     * with five colors position 7 uses entry 2.
     */
    private String[] strokeColors;
    /**
     * Starts at 0, so the first row reports a selection as soon as it binds; after getPosition
     * with an absent item it is -1, and no row is highlighted.
     */
    private int selectedPosition = 0;
    private OnItemSelectedListener listener;
    /**
     * Passed to the listener with the next report and then reset to true; only selectFile sets it
     * to false.
     */
    private boolean autoSelect = true;
    private String filter;
    //suppresses the next selection callback
    private boolean pendingSelect = false;
    /**
     * Roles searched by id when an actor is a role; setAttachments replaces this list by
     * reference.
     */
    private List<WorkflowRole> attachments = new ArrayList<>();
    private BoardUser owner;
    private int workflowStatus;

    public ThumbnailAdapter() {
        // Color.parseColor later throws on any entry that is not a valid color string.
        this.strokeColors = AppContext.getContext().getResources().getStringArray(ResIds.coverStrokeColors);
    }

    /**
     * Linear search by role id; it returns null when no role matches, which leaves the role label
     * empty.
     */
    private WorkflowRole findAttachment(String attachmentId) {
        for (WorkflowRole role : this.attachments) {
            if (role.getRoleId().equals(attachmentId)) {
                return role;
            }
        }

        return null;
    }

    private void onItemClick(int position, View v) {
        // Rebinding all rows moves the highlight, and the newly selected row's binding reports the
        // click with autoSelect as it stands, normally true.
        this.selectedPosition = position;
        this.notifyItemRangeChanged(0, this.getItemCount());
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void selectFile(SelectEvent evt) {

        // The event's object is resolved through Analytics and then matched by equals against the
        // rows.
        BaseObject action = Analytics.getInstance().findObject(evt.getObjectId());
        if (action != null) {
            for (int i = 0; i < this.items.size(); i++) {
                // Reselecting the current row does nothing, so no duplicate report is sent; an
                // object that is not found is ignored the same way.
                if (action.equals(this.items.get(i)) && i != this.selectedPosition) {
                    this.selectedPosition = i;
                    this.autoSelect = false;
                    this.notifyItemRangeChanged(0, this.items.size());
                    return;
                }
            }
        }
    }

    public void markPending() {
        // Rebinds all rows; the selected row's binding clears the flag without calling the
        // listener.
        this.pendingSelect = true;
        this.notifyItemRangeChanged(0, this.items.size());
    }

    public Submission getItem(int position) {
        return position >= 0 && position < this.items.size() ? this.items.get(position) : null;
    }

    public int getPosition(Submission item) {
        // Also moves the selection to the item's index, or to -1 if it is absent, without
        // rebinding; rows change only on the next binding.
        this.selectedPosition = this.items.indexOf(item);
        return this.selectedPosition;
    }

    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Submission action = this.items.get(position);
        if (action != null) {
            User user = action.getActor();
            if (user != null) {
                int color =  Color.parseColor(this.strokeColors[position % this.strokeColors.length]);
                ((GradientDrawable)holder.cover.getBackground()).setStroke(AppContext.getDimensionPixelSize(Placeholders.coverStrokeWidth), color);
                if (user.isRole()) {
                    WorkflowRole role = this.findAttachment(user.getRoleId());
                    ParticipantViewBinder.showPersonCover(holder.cover, role);
                    holder.label.setText(role == null ? "" : role.getRoleName());
                    // 0 and 8 are View.VISIBLE and View.GONE; role rows never show the badge.
                    holder.badge.setVisibility(8);
                } else {
                    User item = FileUtil.applyFilter(this.filter, user);
                    holder.label.setText(DisplayNameUtils.getContactName(item));
                    if (item instanceof BoardUser) {
                        BoardUser participant = (BoardUser)item;
                        // Team participants get a badge when their team is notifiable; other users
                        // get one when their session is unsupported.
                        if (participant.isTeam()) {
                            ParticipantViewBinder.showItemCover(holder.cover, participant);
                            holder.badge.setVisibility(SessionUtils.isNotifiableItem(participant.getTeam()) ? 0 : 8);
                        } else {
                            ParticipantViewBinder.showItemWithSelf(holder.cover, item, false);
                            holder.badge.setVisibility(SessionUtils.isUnsupportedSession(item) ? 0 : 8);
                        }
                    } else {
                        ParticipantViewBinder.showItemWithSelf(holder.cover, item, false);
                        holder.badge.setVisibility(SessionUtils.isUnsupportedSession(item) ? 0 : 8);
                    }
                }

                // The icon appears only for submissions that have elements, and it uses this row's
                // stroke color.
                holder.icon.setVisibility(action.getElementsCount() > 0 ? 0 : 8);
                holder.icon.setImageDrawable(new CircleBadgeDrawable(color, DrawableIds.badgeIcon));
                if (position == this.selectedPosition) {
                    holder.container.setBackgroundResource(DrawableIds.itemSelectedBackground);
                    // The listener fires on every binding of the selected row, including a rebind
                    // after scrolling, unless markPending asked for that report to be skipped.
                    if (this.listener != null && !this.pendingSelect) {
                        this.listener.onSelected(action, position, autoSelect);
                        this.autoSelect = true;
                    }

                    // Cleared on the selected row's binding whether or not the listener ran, so
                    // markPending skips exactly one report.
                    this.pendingSelect = false;
                } else {
                    holder.container.setBackgroundResource(DrawableIds.itemBackground);
                }

                // The click uses the position captured at bind time, which is what the lint
                // suppression above allows.
                holder.itemView.setOnClickListener((v) -> {
                    this.onItemClick(position, v);
                });
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.thumbnailItem, parent, false);
        return new ViewHolder(v);
    }

    public void setItems(List<Submission> items) {
        // Replaces the list by reference without notifying, so the caller must trigger a rebind.
        this.items = items;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setFilter(String filter) {
        // Passed with each non-role actor to FileUtil.applyFilter before the actor's name is
        // taken.
        this.filter = filter;
    }

    public void setAttachments(List<WorkflowRole> attachments) {
        this.attachments = attachments;
    }

    /** The binder's owner and its workflow's status, for a workflow binder. */
    public void setOwner(BoardUser owner) {
        this.owner = owner;
    }

    public void setWorkflowStatus(int workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

    /** An image shown over the pages changed: the rows are bound again. */
    public void updateItem(item.BinderItem item) {
        this.notifyItemRangeChanged(0, this.items.size());
    }

    public void setSelectedPosition(int position) {
        // The selected row's binding then reports the choice to the listener.
        this.selectedPosition = position;
        this.notifyItemRangeChanged(0, this.getItemCount());
    }

    /**
     * Receives the selected submission and its position from onBindViewHolder; autoSelect is false
     * only for a selection made by selectFile.
     */
    public interface OnItemSelectedListener {
        void onSelected(Submission item, int position, boolean autoSelect);
    }

    /**
     * Holds the row's views, looked up once for each inflated item layout.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout container;
        private MXCoverView cover;
        private ImageView icon;
        private TextView label;
        private AppCompatImageView badge;

        public ViewHolder(View v) {
            super(v);
            this.container = v.findViewById(ViewIds2.thumbnailContainer);
            this.cover = v.findViewById(ViewIds2.thumbnailCover);
            this.icon = v.findViewById(ViewIds2.thumbnailIcon);
            this.label = v.findViewById(ViewIds2.thumbnailLabel);
            this.badge = v.findViewById(ViewIds2.badge);
        }
    }
}
