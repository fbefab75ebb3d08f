/*
 * Shows a list of strings as radio-button rows with at most one selection. selectedPosition, where
 * -1 means none, is shared by binding, which checks the matching row, by clicks, which set it from
 * the row's tag and rebind every row, and by getSelectedItem. Optional listeners are told after
 * each click and after each row is bound.
 */
package app.members;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.ViewIds2;

import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.List;

public class SingleChoiceAdapter extends RecyclerView.Adapter<SingleChoiceAdapter.ItemViewHolder> {

    /**
     * Called after the click has already updated selectedPosition, so getSelectedItem returns the
     * new choice.
     */
    public interface OnSelectionChangedListener {

        void onSelectionChanged();
    }

    /**
     * Runs at the end of each bind, after the text, check state and tag are set, so it can further
     * adjust the row.
     */
    public interface OnItemBindListener {

        void onBindItem(int pos, View itemView);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        MaterialRadioButton radioButton;
        TextView title;

        public ItemViewHolder(View view) {
            super(view);

            title = view.findViewById(app.res.ViewIds2.tv_title);
            radioButton = view.findViewById(app.res.ViewIds2.radio_button);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the position set in the latest bind; notifyDataSetChanged
                    // rebinds every row so the previous check clears.
                    selectedPosition = (int)v.getTag();
                    notifyDataSetChanged();

                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Returns "" when there are no items or no selection; setItems resets an out-of-range
     * selection, so after it the index is within the list.
     */
    public String getSelectedItem() {
        if (items != null && selectedPosition != -1) {
            return items.get(selectedPosition);
        }
        return "";
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        String choice = items.get(position);
        holder.radioButton.setChecked(position == selectedPosition);
        holder.title.setText(choice);
        holder.itemView.setTag(position);

        OnItemBindListener bl = bindListener;
        if (bl != null) {
            bl.onBindItem(position, holder.itemView);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(app.res.LayoutRes.item_single_choice, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Example: selection 4 and a new list of three items resets the selection to -1; a null list
     * keeps the selection and shows no rows.
     */
    public void setItems(List<String> list) {
        items = list;
        if (list != null && selectedPosition >= list.size()) {
            selectedPosition = -1;
        }
        notifyDataSetChanged();
    }

    public void setSelectionListener(OnSelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    public void setBindListener(OnItemBindListener listener) {
        this.bindListener = listener;
    }

    /**
     * Neither checked against the list nor followed by a refresh, so the radio state changes only
     * at the next bind.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////// private ///////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private List<String> items;
    private OnSelectionChangedListener selectionListener;
    private OnItemBindListener bindListener;

    private int selectedPosition = -1;
}
