/*
 * Keeps four binder lists and flattens them into one rows list that backs a RecyclerView of plain
 * TextViews. The order is fixed: favourites, recent, shared, drafts. Each setter replaces only its
 * own list, but rebuilds the whole flat list and signals a full data change, so adapter positions
 * always match rows. Binding chooses text and click behaviour by each row's runtime type. A binder
 * row's tap is passed to the listener given at construction.
 */
package com.belrazo.mepsdk.dashboard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model2.UserBinder;
import app.util2.BinderUtil;
import com.belrazo.mepwl.R;

/**
 * The dashboard's meetings card: the favourite, recent, shared and draft meetings side by side in
 * its horizontal list. A tap on a meeting goes to the listener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the binder of the tapped row. The adapter checks for a null listener before calling
     * it.
     */
    public interface OnBinderClickListener {
        void onBinderClick(UserBinder binder);
    }

    /**
     * getItemViewType returns TYPE_BINDER for UserBinder rows and TYPE_TITLE for anything else.
     * onCreateViewHolder bolds only TYPE_TITLE rows.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_BINDER = 1;

    private final Activity activity;
    private final OnBinderClickListener listener;
    private final List<UserBinder> favorites = new ArrayList<>();
    private final List<UserBinder> recent = new ArrayList<>();
    private final List<UserBinder> shared = new ArrayList<>();
    private final List<UserBinder> drafts = new ArrayList<>();
    /** The rows: a String title or a UserBinder. */
    private final List<Object> rows = new ArrayList<>();

    public DashboardAdapter(Activity activity, OnBinderClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setFavorites(List<UserBinder> binders) {
        replace(favorites, binders);
    }

    public void setRecent(List<UserBinder> binders) {
        replace(recent, binders);
    }

    public void setShared(List<UserBinder> binders) {
        replace(shared, binders);
    }

    public void setDrafts(List<UserBinder> binders) {
        replace(drafts, binders);
    }

    /**
     * The binders are copied into the section, so later changes to the caller's collection do not
     * reach the adapter. A null argument leaves the section empty.
     */
    private void replace(List<UserBinder> section, Collection<UserBinder> binders) {
        section.clear();
        if (binders != null) {
            section.addAll(binders);
        }
        // The flat list is rebuilt from scratch rather than patched. If recent shrinks from 3 to
        // 1, every shared and draft row moves up two positions, and notifyDataSetChanged covers
        // that shift.
        rows.clear();
        addSection(R.string.home_favorites_title, favorites);
        addSection(R.string.home_recent_title, recent);
        addSection(R.string.home_shared_title, shared);
        addSection(R.string.home_drafts_title, drafts);
        notifyDataSetChanged();
    }

    private void addSection(int title, List<UserBinder> section) {
        rows.addAll(section);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof UserBinder ? TYPE_BINDER : TYPE_TITLE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        // Both dimensions wrap content, so each row in the horizontal list is as wide as its own
        // text.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (viewType == TYPE_TITLE) {
            row.setTypeface(row.getTypeface(), android.graphics.Typeface.BOLD);
        }
        // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract. The holder
        // carries nothing but the TextView.
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        TextView view = (TextView) holder.itemView;
        if (row instanceof UserBinder) {
            final UserBinder binder = (UserBinder) row;
            view.setText(BinderUtil.getMeetTitle(binder));
            // The listener is checked at tap time, so with a null listener binder rows do nothing
            // when tapped.
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onBinderClick(binder);
                }
            });
        } else {
            view.setText((String) row);
            // The click handler is cleared because a recycled view may still carry the handler
            // from an earlier binder row.
            view.setOnClickListener((View.OnClickListener) null);
        }
    }
}
