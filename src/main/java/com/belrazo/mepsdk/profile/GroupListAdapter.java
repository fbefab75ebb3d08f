package com.belrazo.mepsdk.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model2.UserTeam;

/**
 * The client groups (or, with teams set, the internal teams) on someone's profile
 * (UserProfileFragment). With a listener, and a viewer who has internal teams, tapping a group
 * asks it to show the user's groups.
 */
class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupHolder> {

    interface Listener {
        void showTags();
    }

    private final Listener listener;
    private final boolean teams;
    private final List<UserTeam> groups = new ArrayList<>();
    private boolean internalTeamsVisible;

    GroupListAdapter(Listener listener, boolean teams) {
        this.listener = listener;
        this.teams = teams;
    }

    void setGroups(List<UserTeam> groups) {
        this.groups.clear();
        if (groups != null) {
            this.groups.addAll(groups);
        }
        notifyDataSetChanged();
    }

    /** Whether the viewer has internal teams, and so may open the user's groups from a row. */
    void setInternalTeamsVisible(boolean visible) {
        internalTeamsVisible = visible;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public GroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        return new GroupHolder(text);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupHolder holder, int position) {
        UserTeam group = groups.get(position);
        ((TextView) holder.itemView).setText(group.getName());
        holder.itemView.setOnClickListener(listener == null || !internalTeamsVisible ? null : (View v) -> listener.showTags());
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class GroupHolder extends RecyclerView.ViewHolder {
        GroupHolder(View itemView) {
            super(itemView);
        }
    }
}
