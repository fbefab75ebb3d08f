/*
 * Feeds a RecyclerView with meeting rows in three layouts (compact, detail and invitation), plus
 * an expand/collapse row at the end. With more than two items the list starts collapsed to the
 * first two, and tapping that last row flips the shared expanded flag, which getItemCount,
 * getItemViewType and bindHeader all read. Rows never act on meetings themselves: every click,
 * button press and snooze menu choice goes to the TimelineListener given at construction. setItems
 * does not notify RecyclerView, so the caller has to refresh it.
 */
package com.belrazo.mepsdk.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.meet.MeetManager;

import java.util.ArrayList;

import app.util2.TimeFormatter;

class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @NonNull private final Context context;

    @NonNull private final Resources resources;

    @NonNull private final TimelineListener listener;

    /**
     * This is the list passed to setItems, held by reference rather than copied; item rows index
     * straight into it by adapter position.
     */
    private ArrayList<MeetItem> items = new ArrayList<>();

    /**
     * True while all items are shown. It only matters with more than two items, and setItems
     * resets it when fewer than three remain.
     */
    private boolean expanded = false;

    public TimelineAdapter(@NonNull Context context, @NonNull TimelineListener listener) {
        this.context = context;
        this.listener = listener;
        this.resources = context.getResources();
    }

    /**
     * The countdown text is computed from the clock at bind time, so it changes only when the row
     * is bound again. The click lambdas capture this item, so a recycled holder gets new listeners
     * for its new item.
     */
    private void bindCompactHolder(@NonNull CompactViewHolder holder, @NonNull MeetItem item) {
        long startTime = item.getStartTime();
        long endTime = item.getEndTime();
        holder.titleView.setText(item.getTitle());
        holder.timeView.setText(formatTimeRange(startTime, endTime));
        holder.countdownView.setText(formatCountdown(resources, startTime));
        holder.menuView.setOnClickListener(v -> onCompactMenuClick(item, holder, v));
        holder.itemView.setOnClickListener(v -> onCompactRowClick(item, v));
    }

    /**
     * A positive start time shows the real start and end. Otherwise the row falls back to the
     * timestamp and a range one hour (3,600,000 ms) long, so a timestamp at 10:00 shows a range
     * ending at 11:00.
     */
    private void bindDetailHolder(@NonNull DetailViewHolder holder, @NonNull MeetItem item) {
        boolean isPast = item.getStartTime() > 0;
        long startTime = isPast ? item.getStartTime() : item.getTimestamp();
        long endTime = isPast ? item.getEndTime() : item.getTimestamp() + 3600_000L;
        holder.titleView.setText(item.getTitle());
        holder.timeView.setText(formatTimeRange(startTime, endTime));
        // Status 2 swaps the action button and primary menu for the secondary menu. The other
        // branch sets visibility explicitly because a recycled holder may arrive in either state.
        if (item.getMeet().getStatus() == 2) {
            holder.actionButton.setVisibility(View.GONE);
            holder.menuView.setVisibility(View.GONE);
            holder.secondaryMenuView.setVisibility(View.VISIBLE);
            holder.secondaryMenuView.setOnClickListener(v -> onDetailSecondaryClick(item, holder, v));
        } else {
            holder.secondaryMenuView.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.menuView.setVisibility(View.VISIBLE);
            holder.menuView.setOnClickListener(v -> onDetailMenuClick(item, holder, v));

            // The host check comes first, so a host always sees Join, even for a meet in progress
            // or one they don't own. Only the owner of a meet that is not in progress gets
            // Reschedule.
            if (MeetManager.isMeetHost(item.getMeetId())) {
                holder.actionButton.setText(StringRes.join);
                holder.actionButton.setOnClickListener(v -> onJoinClick(item, v));
            } else if (item.isInProgress() || !item.isOwner()) {
                holder.actionButton.setText(StringRes.cancel);
                holder.actionButton.setOnClickListener(v -> onCancelClick(item, v));
            } else {
                holder.actionButton.setText(StringRes.reschedule);
                holder.actionButton.setOnClickListener(v -> onRescheduleClick(item, v));
            }
        }
        holder.itemView.setOnClickListener(v -> onDetailRowClick(item, v));
    }

    private void bindEventHolder(@NonNull EventViewHolder holder, @NonNull MeetItem item) {
        // The status label is set in both branches so a recycled holder never keeps its previous
        // text.
        if (item.isOrganizer()) {
            holder.statusView.setText(StringRes.statusOrganizer);
        } else {
            holder.statusView.setText(StringRes.statusInvited);
        }
        long startTime = item.getStartTime();
        long endTime = item.getEndTime();
        holder.titleView.setText(item.getTitle());
        holder.timeView.setText(formatTimeRange(startTime, endTime));
        holder.detailView.setText(item.getDetail());
        holder.acceptButton.setOnClickListener(v -> onAcceptClick(item, v));
        holder.declineButton.setOnClickListener(v -> onDeclineClick(item, v));
        holder.itemView.setOnClickListener(v -> onRowClick(item, v));
    }

    boolean hasItems() {
        return !items.isEmpty();
    }

    /**
     * This replaces the backing list without notifying RecyclerView. Because expanded is reset for
     * short lists, a list that later grows past two items starts collapsed again.
     */
    void setItems(@NonNull ArrayList<MeetItem> items) {
        this.items = items;
        if (items.size() < 3) {
            // Nothing to collapse with fewer than three items
            expanded = false;
        }
    }

    @Override
    public int getItemCount() {
        // For example, 5 collapsed items give 3 rows (items 0 and 1, with the header at position
        // 2); expanded, they give 6 rows with the header at position 5.
        final int actualCount = items.size();
        if (actualCount > 2) {
            // The list has > 2 items
            if (expanded) {
                // The list is expanded -> return number of items plus the expand/collapse header
                return actualCount + 1;
            } else {
                // The list is collapsed -> ignore all items except first 2 plus the
                // expand/collapse header
                return 3;
            }
        } else {
            // 2 items or less -> return number of the items
            return actualCount;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The size check mirrors getItemCount, so with two or fewer items every position maps to
        // an item and there is no header row. Item types have to be 0, 1 or 2 to match the layouts
        // in onCreateViewHolder.
        if (items.size() > 2 && position == getItemCount() - 1) {
            // The last row is the expand/collapse header
            return 3;
        } else {
            // Return the view type of this meet
            return items.get(position).getType();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class, not by position, so the header row never calls items.get.
        // When expanded, its position equals items.size() and would be out of range.
        if (holder instanceof CompactViewHolder) {
            bindCompactHolder((CompactViewHolder) holder, items.get(position));
        } else if (holder instanceof DetailViewHolder) {
            bindDetailHolder((DetailViewHolder) holder, items.get(position));
        } else if (holder instanceof EventViewHolder) {
            bindEventHolder((EventViewHolder) holder, items.get(position));
        } else if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // These view type numbers pair with getItemViewType: 0 to 2 come from MeetItem.getType,
        // and 3 is the expand/collapse row.
        if (viewType == 0) {
            // The compact item
            View view = inflater.inflate(LayoutRes.timelineItemCompact, parent, false);
            return new CompactViewHolder(view);
        } else if (1 == viewType) {
            // The detail item
            View view = inflater.inflate(LayoutRes.timelineItemDetail, parent, false);
            return new DetailViewHolder(view);
        } else if (2 == viewType) {
            // Invitation
            View view = inflater.inflate(LayoutRes.timelineItemEvent, parent, false);
            return new EventViewHolder(view);
        } else if (3 == viewType) {
            // The expand collapse header
            View view = inflater.inflate(LayoutRes.timelineHeader, parent, false);
            return new HeaderViewHolder(view);
        }
        // Unknown view type
        return null;
    }

    /**
     * Rounds down to whole units, and each singular string covers the range up to twice its unit.
     * Anything under two minutes, including a start already past (a negative countdown), shows the
     * one-minute text. For example, 12,600,000 ms (3.5 h) lies between 7,200,000 and 86,400,000,
     * so floorDiv gives 3 hours, while 5,400,000 ms (90 min) shows the one-hour text.
     */
    private static String formatCountdown(@NonNull Resources resources, long startTime) {
        long now = System.currentTimeMillis();
        long countdown = startTime - now;

        if (countdown < 120_000L) {
            return resources.getString(StringRes.countdownOneMinute, 1);
        } else if (countdown < 3_600_000L) {
            final long minutes = Math.floorDiv(countdown, 60_000L);
            return resources.getString(StringRes.countdownMinutes, minutes);
        } else if (countdown < 7_200_000L) {
            return resources.getString(StringRes.countdownOneHour, 1);
        } else if (countdown < 86_400_000L) {
            final long hours = Math.floorDiv(countdown, 3_600_000L);
            return resources.getString(StringRes.countdownHours, hours);
        } else if (countdown < 172_800_000L) {
            return resources.getString(StringRes.countdownOneDay, 1);
        } else if (countdown < 604_800_000L) {
            final long days = Math.floorDiv(countdown, 86_400_000L);
            return resources.getString(StringRes.countdownDays, days);
        } else if (countdown < 1_209_600_000L) {
            return resources.getString(StringRes.countdownOneWeek, 1);
        } else {
            final long weeks = Math.floorDiv(countdown, 604_800_000L);
            return resources.getString(StringRes.countdownWeeks, weeks);
        }
    }

    /**
     * The start is shown through formatDate with false and the end only as a time, joined by a
     * hyphen.
     */
    private static String formatTimeRange(final long startTime, final long endTime) {
        return TimeFormatter.formatDate(startTime, false)
                + "-"
                + TimeFormatter.formatTime(endTime);
    }

    /**
     * A full data-set refresh is needed because toggling changes the row count, not just row
     * contents. onCollapse fires only when the list collapses.
     */
    private void toggleExpanded(@NonNull View view) {
        expanded = !expanded;
        notifyDataSetChanged();
        if (!expanded) {
            listener.onCollapse();
        }
    }

    private void onRowClick(@NonNull final MeetItem meet, @NonNull final View view) {
        listener.onOpen(meet);
    }

    private void onAcceptClick(@NonNull final MeetItem meet, @NonNull final View view) {
        listener.onAccept(meet);
    }

    private void onDeclineClick(@NonNull final MeetItem meet, @NonNull final View view) {
        listener.onDecline(meet);
    }

    /**
     * Both detail menus open the same snooze popup, anchored to whichever menu view was tapped.
     */
    private void onDetailSecondaryClick(
            @NonNull final MeetItem meet,
            @NonNull final DetailViewHolder holder,
            @NonNull final View view) {
        showSnoozeMenu(meet, holder.secondaryMenuView);
    }

    private void onDetailMenuClick(
            @NonNull final MeetItem meet,
            @NonNull final DetailViewHolder holder,
            @NonNull final View view) {
        showSnoozeMenu(meet, holder.menuView);
    }

    private void onJoinClick(@NonNull final MeetItem meet, @NonNull final View view) {
        listener.onJoin(meet);
    }

    private void onCancelClick(@NonNull final MeetItem meet, @NonNull final View view) {
        listener.onCancel(meet);
    }

    private void onRescheduleClick(@NonNull final MeetItem meet, @NonNull final View view) {
        listener.onReschedule(meet);
    }

    private void onDetailRowClick(@NonNull final MeetItem meet, @NonNull final View view) {
        listener.onOpen(meet);
    }

    private void onCompactMenuClick(
            @NonNull final MeetItem meet,
            @NonNull final CompactViewHolder holder,
            @NonNull final View view) {
        showSnoozeMenu(meet, holder.menuView);
    }

    private void onCompactRowClick(@NonNull final MeetItem meet, @NonNull final View view) {
        listener.onOpen(meet);
    }

    /**
     * Maps the popup ids built in showSnoozeMenu to listener calls. Id 0 (the header) clears the
     * snooze on type 1 rows and passes -1 on type 0 rows. Id 1 passes 0, and ids 2 to 6 pass the
     * delay in milliseconds; for example, id 4 is 15 × 60 × 1000 = 900,000. It returns true for
     * every id, so the popup treats each click as handled.
     */
    private boolean onSnoozeMenuClick(@NonNull MeetItem meet, @NonNull MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                if (meet.getType() == 1) {
                    listener.onClearSnooze(meet);
                } else if (meet.getType() == 0) {
                    listener.snooze(meet, -1L);
                }
                break;
            case 1:
                listener.snooze(meet, 0L);
                break;
            case 2:
                listener.snooze(meet, 5L * 60L * 1000L);
                break;
            case 3:
                listener.snooze(meet, 10L * 60L * 1000L);
                break;
            case 4:
                listener.snooze(meet, 15L * 60L * 1000L);
                break;
            case 5:
                listener.snooze(meet, 30L * 60L * 1000L);
                break;
            case 6:
                listener.snooze(meet, 60L * 60L * 1000L);
                break;
        }
        return true;
    }

    /**
     * A new popup is built on each tap. The header item is always present, and only type 0 rows
     * get further options, each added only when the start lies further away than that delay. For
     * example, a start 12 minutes off (720,000 ms) offers the clear item plus 5 and 10 minutes,
     * since 720,000 is not above 900,000.
     */
    private void showSnoozeMenu(@NonNull final MeetItem meet, @NonNull final View anchor) {
        final PopupMenu popup = new PopupMenu(context, anchor);

        // Align the popup to the end of the anchor on M and up
        int sdkLevel = Build.VERSION.SDK_INT;
        if (sdkLevel >= Build.VERSION_CODES.M) {
            popup.setGravity(Gravity.END);
        }
        final Menu menu = popup.getMenu();
        menu.add(0, 0, 0, StringRes.snoozeMenuHeader);
        if (meet.getType() == 0) {
            // Offer only the snooze times that lie before the start time
            final long currentTime = System.currentTimeMillis();
            final long startTime = meet.getStartTime();
            final long timeDiff = startTime - currentTime;
            if (timeDiff > 0L) {
                // These item ids are the ones onSnoozeMenuClick switches on, so the two methods
                // change together.
                menu.add(0, 1, 0, StringRes.snoozeClear);
            }
            if (timeDiff > 5L * 60L * 1000L) {
                menu.add(0, 2, 0, resources.getString(StringRes.snoozeMinutes, 5));
            }
            if (timeDiff > 10L * 60L * 1000L) {
                menu.add(0, 3, 0, resources.getString(StringRes.snoozeMinutes, 10));
            }
            if (timeDiff > 15L * 60L * 1000L) {
                menu.add(0, 4, 0, resources.getString(StringRes.snoozeMinutes, 15));
            }
            if (timeDiff > 30L * 60L * 1000L) {
                menu.add(0, 5, 0, resources.getString(StringRes.snoozeMinutes, 30));
            }
            if (timeDiff > 60L * 60L * 1000L) {
                menu.add(0, 6, 0, resources.getString(StringRes.snoozeHours, 1));
            }
        }
        popup.setOnMenuItemClickListener(item -> onSnoozeMenuClick(meet, item));
        popup.show();
    }

    /**
     * The show-more label carries the total item count, not just the hidden ones, so 5 items read
     * as 5. Only the header text toggles the list, and the row's own click listener is cleared.
     */
    private void bindHeader(@NonNull HeaderViewHolder holder) {
        if (expanded) {
            holder.headerView.setText(StringRes.showLess);
        } else {
            final Resources res = context.getResources();
            holder.headerView.setText(res.getString(StringRes.showMoreCount, items.size()));
        }
        holder.headerView.setOnClickListener(v -> toggleExpanded(v));
        holder.itemView.setOnClickListener(null);
    }

    /**
     * Receives every user action from the rows. snooze gets a delay in milliseconds, 0 from the
     * clear item, or -1 from the header item on type 0 rows.
     */
    interface TimelineListener {
        void onAccept(@NonNull MeetItem item);

        void onJoin(@NonNull MeetItem item);

        void onDecline(@NonNull MeetItem item);

        void onReschedule(@NonNull MeetItem item);

        void onCancel(@NonNull MeetItem item);

        void snooze(@NonNull MeetItem item, long millis);

        void onCollapse();

        void onClearSnooze(@NonNull MeetItem item);

        void onOpen(@NonNull MeetItem item);
    }

    /**
     * Holders look up their views once, at creation. The compact, detail and event layouts share
     * the title and time ids, so each layout has to define every id its holder reads.
     */
    private static class CompactViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView timeView;
        private final TextView countdownView;
        private final View menuView;

        public CompactViewHolder(@NonNull View view) {
            super(view);
            titleView = view.findViewById(ViewIds2.title);
            timeView = view.findViewById(ViewIds2.time);
            countdownView = view.findViewById(ViewIds2.countdown);
            menuView = view.findViewById(ViewIds2.menu);
        }
    }

    private static class DetailViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView timeView;
        private final Button actionButton;
        private final View menuView;
        private final View secondaryMenuView;

        public DetailViewHolder(@NonNull View view) {
            super(view);
            titleView = view.findViewById(ViewIds2.title);
            timeView = view.findViewById(ViewIds2.time);
            actionButton = view.findViewById(ViewIds2.actionButton);
            menuView = view.findViewById(ViewIds2.menu);
            secondaryMenuView = view.findViewById(ViewIds2.secondaryMenu);
        }
    }

    private static class EventViewHolder extends RecyclerView.ViewHolder {
        private final TextView statusView;
        private final TextView titleView;
        private final TextView timeView;
        private final TextView detailView;
        private final Button declineButton;
        private final Button acceptButton;

        public EventViewHolder(@NonNull View view) {
            super(view);
            statusView = view.findViewById(ViewIds2.status);
            titleView = view.findViewById(ViewIds2.title);
            timeView = view.findViewById(ViewIds2.time);
            detailView = view.findViewById(ViewIds2.detail);
            declineButton = view.findViewById(ViewIds2.declineButton);
            acceptButton = view.findViewById(ViewIds2.acceptButton);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView headerView;

        public HeaderViewHolder(@NonNull View view) {
            super(view);
            headerView = view.findViewById(ViewIds2.header);
        }
    }
}
