/*
 * Lists string options with a check mark and tracks which ones are selected. Tapping a row either
 * replaces the selection (the default "single_choiceMode") or, in any other mode, toggles that
 * option. Each change goes to the ChoiceListener and rebinds every row. The selection list is
 * shared by reference through getSelected and setSelected.
 */
package app.review;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.ColorRes;
import app.res.LayoutRes;
import app.res.ViewIds2;

import app.color.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class ChoiceAdapter extends RecyclerView.Adapter<ChoiceAdapter.ChoiceHolder> {

    private List<String> items;
    private Context context;
    private String choiceMode = "single_choiceMode";
    private List<String> selected = new ArrayList<>();
    private ChoiceListener listener;

    /**
     * Receives the adapter's own selection list after each tap or clear.
     */
    interface ChoiceListener {
        void onSelectionChanged(List<String> selected);
    }

    public ChoiceAdapter(Context context, ChoiceListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class ChoiceHolder extends RecyclerView.ViewHolder {

        private TextView labelView;
        private ImageView checkView;
        private View rowView;

        public ChoiceHolder(View view) {
            super(view);
            labelView = view.findViewById(ViewIds2.tv_label);
            checkView = view.findViewById(ViewIds2.iv_check);
            rowView = view.findViewById(ViewIds2.row_background);
        }
    }

    /**
     * Notifies the listener but does not rebind rows, so the caller refreshes the list.
     */
    public void clearSelection() {
        if (selected != null)
            selected.clear();
        if (listener != null)
            listener.onSelectionChanged(selected);
    }

    /**
     * Returns the live list, so later taps change what the caller holds.
     */
    public List<String> getSelected() {
        return selected;
    }

    @Override
    public void onBindViewHolder(ChoiceHolder holder, int position) {

        // name
        holder.labelView.setText(items.get(position));
        // action
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (Integer) view.getTag();
                // In single mode, selection [A] followed by a tap on B gives [B]. Other modes
                // toggle: [A] followed by a tap on B gives [A, B], and a tap on A then gives [B].
                if (TextUtils.equals(choiceMode, "single_choiceMode")) {
                    selected.clear();
                    selected.add(items.get(index));
                } else {
                    // Matching uses equals, so duplicate labels are checked and unchecked
                    // together.
                    if (selected.contains(items.get(index))) {
                        selected.remove(items.get(index));
                    } else {
                        selected.add(items.get(index));
                    }
                }
                if (listener != null)
                    listener.onSelectionChanged(selected);
                notifyDataSetChanged();
            }
        });
        // check
        boolean checked = selected.contains(items.get(position));
        holder.checkView.setVisibility(checked ? View.VISIBLE: View.GONE);
        // color
        if (checked) {
            holder.rowView.setBackgroundColor(ThemeColors.getViewColor(holder.rowView, ColorRes.choice_checked_background));
            holder.rowView.setAlpha(0.1f);
        } else {
            holder.rowView.setBackgroundColor(ThemeColors.getViewColor(holder.rowView, ColorRes.choice_default_background));
            holder.rowView.setAlpha(1.f);
        }
    }

    @Override
    public ChoiceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(LayoutRes.item_choice, parent, false);
        return new ChoiceHolder(v);
    }

    public void setChoiceMode(String choiceMode) {
        this.choiceMode = choiceMode;
    }

    /**
     * Does not touch the selection, so selected entries missing from the new items stay selected.
     */
    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Null empties the current selection. Otherwise the caller's list itself becomes the selection
     * and is changed by later taps. Rows are not rebound here.
     */
    public void setSelected(List<String> selected) {
        if (selected == null) {
            if (this.selected != null)
                this.selected.clear();
            return;
        }
        if (this.selected != null)
            this.selected = selected;
    }
}
