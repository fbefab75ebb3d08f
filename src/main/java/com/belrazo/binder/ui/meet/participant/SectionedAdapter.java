package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list of groups: each group shows a header row and its child rows (the header only when the
 * group has children), then its footer rows. getItemViewType gives the row kind: TYPE_HEADER,
 * TYPE_CHILD or TYPE_FOOTER. A header row takes the layout getGroupLayout(group type), a child row
 * getFooterLayout(child type) and a footer row getGroupLayout(group type); a row holder keeps one
 * layout inflated and swaps it when a row of another layout is bound to it.
 */
public abstract class SectionedAdapter extends RecyclerView.Adapter<ParticipantViewHolder> {
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_CHILD = 2;
    public static final int TYPE_FOOTER = 3;

    protected final Context mContext;
    private ChildLongClickListener childLongClickListener;

    public SectionedAdapter(Context context) {
        mContext = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract int getFooterCount(int groupPosition);

    public abstract int getGroupType(int groupPosition);

    public abstract int getChildType(int groupPosition, int childPosition);

    public abstract int getGroupLayout(int groupType);

    public abstract int getFooterLayout(int childType);

    public abstract boolean isGroupSelectable(int groupPosition);

    public abstract boolean hasChildren(int groupPosition);

    public abstract void bindHeader(ParticipantViewHolder holder, int groupPosition);

    public abstract void bindChild(ParticipantViewHolder holder, int groupPosition, int childPosition);

    /** Binds a footer row of the group. */
    public abstract void bindGroup(ParticipantViewHolder holder, int groupPosition);

    /** Long presses on child rows go to the listener. */
    public void attachView(ChildLongClickListener listener) {
        childLongClickListener = listener;
    }

    private int headerCount(int group) {
        return hasChildren(group) ? 1 : 0;
    }

    private int rowCount(int group) {
        return headerCount(group) + getChildCount(group) + getFooterCount(group);
    }

    /** The position of the group's first row. */
    private int groupStart(int group) {
        int position = 0;
        for (int g = 0; g < group; g++) {
            position += rowCount(g);
        }
        return position;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            count += rowCount(g);
        }
        return count;
    }

    /** The group the row at that position belongs to; -1 past the end. */
    public int getGroupForPosition(int position) {
        int start = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            int rows = rowCount(g);
            if (position < start + rows) {
                return g;
            }
            start += rows;
        }
        return -1;
    }

    /** The index among the group's children of the row at that position. */
    public int getChildForPosition(int groupPosition, int position) {
        return position - groupStart(groupPosition) - headerCount(groupPosition);
    }

    @Override
    public int getItemViewType(int position) {
        int group = getGroupForPosition(position);
        int offset = position - groupStart(group);
        if (offset < headerCount(group)) {
            return TYPE_HEADER;
        }
        return offset - headerCount(group) < getChildCount(group) ? TYPE_CHILD : TYPE_FOOTER;
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout row = new FrameLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ParticipantViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final ParticipantViewHolder holder, int position) {
        final int group = getGroupForPosition(position);
        int kind = getItemViewType(position);
        if (kind == TYPE_HEADER) {
            useLayout(holder, getGroupLayout(getGroupType(group)));
            holder.itemView.setClickable(isGroupSelectable(group));
            holder.itemView.setOnLongClickListener(null);
            bindHeader(holder, group);
        } else if (kind == TYPE_CHILD) {
            final int child = getChildForPosition(group, position);
            useLayout(holder, getFooterLayout(getChildType(group, child)));
            holder.itemView.setOnLongClickListener(v -> {
                if (childLongClickListener == null) {
                    return false;
                }
                childLongClickListener.onChildLongClick(this, holder, group, child, holder.itemView);
                return true;
            });
            bindChild(holder, group, child);
        } else {
            useLayout(holder, getGroupLayout(getGroupType(group)));
            holder.itemView.setOnLongClickListener(null);
            bindGroup(holder, group);
        }
    }

    private void useLayout(ParticipantViewHolder holder, int layout) {
        ViewGroup row = (ViewGroup) holder.itemView;
        Object current = row.getTag();
        if (current instanceof Integer && (Integer) current == layout) {
            return;
        }
        row.removeAllViews();
        holder.clearViews();
        if (layout != 0) {
            LayoutInflater.from(row.getContext()).inflate(layout, row, true);
        }
        row.setTag(layout);
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }

    /** The rows of the groups from fromGroup up to (not including) toGroup changed. */
    public void notifyRangeChanged(int fromGroup, int toGroup) {
        int start = groupStart(fromGroup);
        int end = groupStart(Math.min(toGroup, getGroupCount()));
        if (end > start) {
            notifyItemRangeChanged(start, end - start);
        } else {
            notifyDataSetChanged();
        }
    }

    /** Hears long presses on child rows. */
    public interface ChildLongClickListener {
        void onChildLongClick(SectionedAdapter adapter, ParticipantViewHolder holder, int groupPosition,
                              int childPosition, View anchor);
    }
}
