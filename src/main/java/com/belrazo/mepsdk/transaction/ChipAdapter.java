package com.belrazo.mepsdk.transaction;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import filter.TransactionFilter;

/**
 * The filter chips above the approval lists. Tapping a chip hands it to the listener, which
 * toggles it (toggleItem) and refreshes the lists with getItems().
 */
public class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.ChipHolder> {

    public interface ChipListener {
        void onItemAdded(TransactionFilter chip);
    }

    private final Context context;
    private final ChipListener listener;
    private final List<TransactionFilter> items = new ArrayList<>();

    public ChipAdapter(Context context, ChipListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public List<TransactionFilter> getItems() {
        return new ArrayList<>(items);
    }

    public void setItems(List<TransactionFilter> chips) {
        items.clear();
        if (chips != null) {
            items.addAll(chips);
        }
        notifyDataSetChanged();
    }

    /** Adds the chip, or removes it when it is already there. */
    public void toggleItem(TransactionFilter chip) {
        if (!items.remove(chip)) {
            items.add(chip);
        }
    }

    @NonNull
    @Override
    public ChipHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Chip chip = new Chip(context);
        chip.setCloseIconVisible(true);
        return new ChipHolder(chip);
    }

    @Override
    public void onBindViewHolder(@NonNull ChipHolder holder, int position) {
        TransactionFilter filter = items.get(position);
        holder.chip.setText(filter.getLabel());
        holder.chip.setOnCloseIconClickListener(v -> {
            if (listener != null) {
                listener.onItemAdded(filter);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ChipHolder extends RecyclerView.ViewHolder {
        final Chip chip;

        ChipHolder(Chip chip) {
            super(chip);
            this.chip = chip;
        }
    }
}
