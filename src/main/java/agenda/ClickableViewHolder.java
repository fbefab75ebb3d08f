/*
 * Base holder for RecyclerView rows that turns a click anywhere on the row into onItemClick with
 * the row's adapter position; subclasses bind data through bindItem, which also receives the
 * selected position.
 */
package agenda;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Extends {@link RecyclerView.ViewHolder} with additional
 * information about clicks.
 */
public abstract class ClickableViewHolder extends RecyclerView.ViewHolder {
    public ClickableViewHolder(View itemView) {
        super(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it can be RecyclerView.NO_POSITION if the
                // row has been removed.
                onItemClick(v, getAdapterPosition());
            }
        });
    }

    public abstract void bindItem(Object item, int position, int selectedPosition);

    public abstract void onItemClick(View v, int position);

}
