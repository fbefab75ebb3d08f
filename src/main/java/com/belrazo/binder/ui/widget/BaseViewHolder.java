package com.belrazo.binder.ui.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that binds itself by data index. When clickable, a tap on the row reaches
 * onItemClick with the row's data index.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    private int dataIndex = RecyclerView.NO_POSITION;

    public BaseViewHolder(@NonNull View itemView, boolean clickable) {
        super(itemView);
        if (clickable) {
            itemView.setOnClickListener(v -> onItemClick(v, dataIndex));
        }
    }

    public final void bind(int dataIndex) {
        this.dataIndex = dataIndex;
        bindData(dataIndex);
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public abstract void bindData(int dataIndex);

    public void onItemClick(View view, int dataIndex) {
    }
}
