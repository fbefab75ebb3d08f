/*
 * Lists role names as padded text rows. It copies the list it is given into its own, so later
 * changes to the caller's list do not show until setRoles runs again. When a listener is set,
 * every row opens the same role editor, whatever the role.
 */
package com.belrazo.mepsdk.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model2.GroupRole;

/**
 * The roles of a client user on their profile (UserProfileFragment). Tapping a role asks the
 * listener to open the role editor.
 */
class RolesAdapter extends RecyclerView.Adapter<RolesAdapter.RoleHolder> {

    interface Listener {
        void openCdlRoles();
    }

    private final Listener listener;
    private final List<GroupRole> roles = new ArrayList<>();

    RolesAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null list empties the adapter; the whole list is redrawn on each call.
     */
    void setRoles(List<GroupRole> roles) {
        this.roles.clear();
        if (roles != null) {
            this.roles.addAll(roles);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RoleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        return new RoleHolder(text);
    }

    @Override
    public void onBindViewHolder(@NonNull RoleHolder holder, int position) {
        ((TextView) holder.itemView).setText(roles.get(position).getName());
        // Recycled rows may carry a handler from an earlier bind, so the handler is set or cleared
        // on every bind.
        holder.itemView.setOnClickListener(listener == null ? null : (View v) -> listener.openCdlRoles());
    }

    @Override
    public int getItemCount() {
        return roles.size();
    }

    static class RoleHolder extends RecyclerView.ViewHolder {
        RoleHolder(View itemView) {
            super(itemView);
        }
    }
}
