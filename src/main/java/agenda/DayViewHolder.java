package agenda;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import contact.DateSlot;

/**
 * The holder of one day cell of the calendar strip; bind shows the slot at that position.
 */
public abstract class DayViewHolder extends RecyclerView.ViewHolder {

    public DayViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(DateSlot slot, int position);
}
