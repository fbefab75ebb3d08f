/*
 * Holds the view for one participant row in a RecyclerView and caches findViewById results by view
 * id, so repeated getView or setText calls for an id search the row's layout only once.
 */
package com.belrazo.binder.ui.meet.participant;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ParticipantViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> views;

    public ParticipantViewHolder(View itemView) {
        super(itemView);
        views = new SparseArray<>();
    }

    /**
     * The cast is unchecked, so a wrong type fails at the caller. A null lookup is stored but
     * retried on the next call.
     */
    public <T extends View> T getView(int viewId) {
        View v = views.get(viewId);
        if (v == null) {
            v = itemView.findViewById(viewId);
            views.put(viewId, v);
        }
        return (T) v;
    }

    /** Forgets the looked-up views (the row's layout was replaced). */
    public void clearViews() {
        views.clear();
    }

    public ParticipantViewHolder setText(int viewId, String text) {
        TextView v = getView(viewId);
        v.setText(text);
        return this;
    }

}
