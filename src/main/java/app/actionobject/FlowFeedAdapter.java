/*
 * Keeps the page's feed records in a list with an optional header row in front, so every adapter
 * position is a data index plus headerCount(), which is 1 or 0. Row view types come from
 * FeedProvider.resolveType on each record's feed, and the header uses its own type and a single
 * reused holder. Updates, removals and appends match records by FeedRecord equality, using a
 * record built from the incoming Feed. Rows get the adapter itself as their record source and
 * click listener. Their taps come back through onPlayClick and onActionClick and go to the page's
 * OnItemActionListener as an ActionType.
 */
package app.actionobject;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.Feed;
import contact.FeedRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of a flow-details page: the flow's header holder at position 0, then one row per feed
 * (BinderFeedViewHolder). A tap on a row's play button or action text reaches the page as an
 * ActionType.
 */
public class FlowFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FeedProvider, BinderFeedViewHolder.OnFeedItemClickListener {
    /**
     * This type lies outside the 102–110 row types that resolveType returns, so the header never
     * shares a type with a feed row.
     */
    private static final int VIEW_TYPE_HEADER = -1;

    public enum ActionType {
        AUDIO,
        ATTACHMENT
    }

    public interface OnItemActionListener {
        void onItemAction(ActionType type, FeedRecord record, View v, Object extra);
    }

    private final OnItemActionListener actionListener;
    private final BinderFeedViewHolder.OnReactionListener reactionListener;
    private final List<FeedRecord> records = new ArrayList<>();
    /**
     * While this is null there is no header row, even if showHeader is true.
     */
    private BaseFlowViewHolder headerHolder;
    private boolean showHeader = true;

    public FlowFeedAdapter(OnItemActionListener actionListener, BinderFeedViewHolder.OnReactionListener reactionListener) {
        this.actionListener = actionListener;
        this.reactionListener = reactionListener;
    }

    /** The one header row: kept out of recycling, so the same holder always shows it. */
    public void setHeaderHolder(BaseFlowViewHolder headerHolder) {
        this.headerHolder = headerHolder;
        if (headerHolder != null) {
            headerHolder.setIsRecyclable(false);
            // the header shows the page's own object: its actions are shown (MeetDetailHolder.updateButtons)
            headerHolder.setSelected(true);
        }
    }

    /** Hides or shows the header row (the page keeps its holder). */
    public void setShowHeader(boolean showHeader) {
        // Toggling the header shifts every row by one position, so only an actual change redraws
        // the whole list.
        if (this.showHeader != showHeader) {
            this.showHeader = showHeader;
            notifyDataSetChanged();
        }
    }

    public void setData(List<FeedRecord> data) {
        records.clear();
        if (data != null) {
            records.addAll(data);
        }
    }

    /** The record at an adapter position; null for the header. */
    public FeedRecord getItem(int position) {
        // For example, with the header counted, position 0 gives index -1 and returns null, and
        // position 3 returns records.get(2).
        int index = position - headerCount();
        return index >= 0 && index < records.size() ? records.get(index) : null;
    }

    @Override
    public FeedRecord getFeedRecord(int dataIndex) {
        return dataIndex >= 0 && dataIndex < records.size() ? records.get(dataIndex) : null;
    }

    /** The adapter position of a record, or -1. */
    public int indexOf(FeedRecord record) {
        int index = records.indexOf(record);
        // For example, a record at data index 4 is at adapter position 5 while the header is
        // shown.
        return index < 0 ? -1 : index + headerCount();
    }

    public FeedRecord findRecord(FeedRecord record) {
        int index = records.indexOf(record);
        return index < 0 ? null : records.get(index);
    }

    public void updateFeed(Feed feed) {
        // The rebuilt record serves both as the lookup key and as the replacement, so matching
        // relies on FeedRecord equality, not identity.
        FeedRecord record = FeedRecord.from(feed);
        int index = records.indexOf(record);
        if (index >= 0) {
            records.set(index, record);
            notifyItemChanged(index + headerCount());
        }
    }

    public void removeFeed(Feed feed) {
        int index = records.indexOf(FeedRecord.from(feed));
        if (index >= 0) {
            records.remove(index);
            notifyItemRemoved(index + headerCount());
        }
    }

    public void appendFeeds(List<Feed> feeds) {
        if (feeds == null || feeds.isEmpty()) {
            return;
        }
        // The size is taken before the loop so that only appended records count as inserted. For
        // example, with 5 records and feeds holding 1 known and 2 new ones, the known row is
        // changed in place and 2 rows are inserted at 5 + headerCount().
        int start = records.size();
        for (Feed feed : feeds) {
            FeedRecord record = FeedRecord.from(feed);
            int index = records.indexOf(record);
            if (index >= 0) {
                records.set(index, record);
                notifyItemChanged(index + headerCount());
            } else {
                records.add(record);
            }
        }
        if (records.size() > start) {
            notifyItemRangeInserted(start + headerCount(), records.size() - start);
        }
    }

    private int headerCount() {
        // Both conditions are needed: a header that is hidden or has no holder adds no position.
        return headerHolder != null && showHeader ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return records.size() + headerCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return VIEW_TYPE_HEADER;
        }
        FeedRecord record = getItem(position);
        return FeedProvider.resolveType(record != null ? record.getFeed() : null);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            // This is always the same holder. It is reached only when headerCount() is 1, which
            // means headerHolder is non-null.
            return headerHolder;
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(com.belrazo.mepwl.R.layout.flow_feed_item, parent, false);
        return new BinderFeedViewHolder(view, this, reactionListener, this, viewType, viewType, false);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The header binds with its adapter position, while feed rows bind with their data index,
        // which they look up through getFeedRecord.
        if (holder instanceof BaseFlowViewHolder) {
            ((BaseFlowViewHolder) holder).bind(position);
        } else if (holder instanceof BinderFeedViewHolder) {
            ((BinderFeedViewHolder) holder).bind(position - headerCount());
        }
    }

    @Override
    public void onPlayClick(View view, FeedRecord record) {
        // Both click paths pass a null extra; only the ActionType tells the page which button was
        // tapped.
        if (actionListener != null) {
            actionListener.onItemAction(ActionType.AUDIO, record, view, null);
        }
    }

    @Override
    public void onActionClick(View view, FeedRecord record) {
        if (actionListener != null) {
            actionListener.onItemAction(ActionType.ATTACHMENT, record, view, null);
        }
    }
}
