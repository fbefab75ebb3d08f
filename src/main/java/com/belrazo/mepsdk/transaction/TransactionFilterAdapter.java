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
 * The filters applied to the files list, each a chip whose close icon removes it (through the
 * listener, which calls removeFilter and re-filters).
 */
public class TransactionFilterAdapter extends RecyclerView.Adapter<TransactionFilterAdapter.FilterHolder> {

    public interface OnRemoveFilterListener {
        void onRemoveFilter(TransactionFilter filter);
    }

    private final Context context;
    private final OnRemoveFilterListener listener;
    private final List<TransactionFilter> filters = new ArrayList<>();

    public TransactionFilterAdapter(Context context, OnRemoveFilterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public List<TransactionFilter> getFilters() {
        return new ArrayList<>(filters);
    }

    public void setFilters(List<TransactionFilter> newFilters) {
        filters.clear();
        if (newFilters != null) {
            filters.addAll(newFilters);
        }
        notifyDataSetChanged();
    }

    public void removeFilter(TransactionFilter filter) {
        filters.remove(filter);
    }

    @NonNull
    @Override
    public FilterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Chip chip = new Chip(context);
        chip.setCloseIconVisible(true);
        return new FilterHolder(chip);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterHolder holder, int position) {
        TransactionFilter filter = filters.get(position);
        holder.chip.setText(filter.getLabel());
        holder.chip.setOnCloseIconClickListener(v -> {
            if (listener != null) {
                listener.onRemoveFilter(filter);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    static class FilterHolder extends RecyclerView.ViewHolder {
        final Chip chip;

        FilterHolder(Chip chip) {
            super(chip);
            this.chip = chip;
        }
    }
}
