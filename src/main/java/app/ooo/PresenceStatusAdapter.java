/*
 * Shows a list of presence choices, each with a radio button, a status icon, a title or a title
 * plus message, and a menu for non-default entries. setPresences replaces the list and setPresence
 * sets the user's current presence. Each recomputes which row is selected and then redraws
 * everything. Rows can only be picked when the current presence is selectable. Picking, editing or
 * deleting is passed to the OnPresenceActionListener rather than changing state here, so the
 * checked row moves only after the owner calls setPresence with the new state.
 */
package app.ooo;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.ViewIds2;

import app.interactor.PresenceInteractor;

import com.belrazo.mepsdk.widget.MXPresenceImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import common.ResourceUtils;

class PresenceStatusAdapter extends RecyclerView.Adapter<PresenceStatusAdapter.PresenceViewHolder> {

    /**
     * Local list filled by setPresences, so later changes to the caller's list do not reach the
     * adapter.
     */
    private final List<Presence> presences = new ArrayList<>();
    private final OnPresenceActionListener listener;
    /**
     * Null until setPresence is called. isMatch reads it without a check, so isMatch is only
     * reached through updateSelection after the null test.
     */
    private PresenceInteractor.PresenceData currentPresence;

    /**
     * -1 when no row matches the current presence or the presence is in conflict.
     */
    private int selectedPosition = -1;

    PresenceStatusAdapter(OnPresenceActionListener listener) {
        this.listener = listener;
    }

    /**
     * The status must match first. When both types are empty, a customized current presence with a
     * title or message matches only a non-default row with the same title and message; any other
     * current presence matches a default row. Example: a current presence with status 1,
     * customized, title "Lunch" and message "" matches the custom row with status 1, "Lunch" and
     * "", not the default row with status 1. When either side has a type, the types must be equal.
     */
    private boolean isMatch(@NonNull Presence presence) {
        Log.v("PresenceStatusAdapter", "isMatch() Current presence ={}, status={}", currentPresence, presence);
        if (presence.status != currentPresence.status) {
            return false;
        }
        if (TextUtils.isEmpty(currentPresence.type) && TextUtils.isEmpty(presence.type)) {
            if (currentPresence.customized && (!TextUtils.isEmpty(currentPresence.title) || !TextUtils.isEmpty(currentPresence.message))) {
                if (presence.isDefault()) {
                    return false;
                }
                return presence.title.equals(currentPresence.title) && presence.message.equals(currentPresence.message);
            } else {
                return presence.isDefault();
            }
        }

        return TextUtils.equals(presence.type, currentPresence.type);
    }

    /**
     * Null or conflicting state disables selection. Status 200 is selectable only when customized;
     * any other status always is.
     */
    private static boolean isStatusSelectable(@Nullable PresenceInteractor.PresenceData state) {
        if (state == null) {
            return false;
        }
        if (state.isConflict()) {
            return false;
        }
        return state.status != 200 || state.customized;
    }

    @Override
    public int getItemCount() {
        return presences.size();
    }

    @Override
    public void onBindViewHolder(PresenceViewHolder holder, int position) {
        Presence presence = presences.get(position);
        boolean selectable = isStatusSelectable(currentPresence);

        View root = holder.root;
        // Hides the view with the divider id on the first row only, so no divider appears above
        // the list.
        root.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

        holder.radioButton.setChecked(selectedPosition == position);
        holder.radioButton.setEnabled(isStatusSelectable(currentPresence));
        holder.presenceImage.setStatus(presence.status);
        // Non-selectable rows draw the icon at 51 of 255 alpha, about a fifth opacity.
        holder.presenceImage.setAlpha(selectable ? 255 : 51);

        // A row with no message, or of type away, shows only the title in nameView; otherwise the
        // title and the formatted message use their own views.
        if (TextUtils.isEmpty(presence.message) || "away".equals(presence.type)) {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(presence.title);

            holder.statusView.setVisibility(View.GONE);
            holder.messageView.setVisibility(View.GONE);
        } else {
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setText(presence.title);

            holder.messageView.setVisibility(View.VISIBLE);
            holder.messageView.setText(ResourceUtils.getString(StringRes.presence_message_format, presence.message));

            holder.nameView.setVisibility(View.GONE);
        }

        // Passing null removes the click handler, so a row bound while not selectable ignores
        // taps.
        View.OnClickListener clickListener = selectable ? v -> onItemClick(holder, presence, v) : null;
        holder.itemView.setOnClickListener(clickListener);

        // Default presences cannot be edited or deleted, so they get no menu button.
        holder.menuButton.setVisibility(presence.isDefault() ? View.GONE : View.VISIBLE);
        holder.menuButton.setOnClickListener(v -> showPopupMenu(presence, v));
    }

    private void onItemClick(PresenceViewHolder holder, Presence presence, View v) {
        // Tapping the row that is already selected does not notify the listener.
        if (holder.getAdapterPosition() == selectedPosition) {
            return;
        }

        listener.onSelectPresence(presence);
    }

    @Override
    public PresenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutRes.presence_item, parent, false);
        PresenceViewHolder holder = new PresenceViewHolder(view);
        // Holders are marked not recyclable, so RecyclerView does not reuse them for other
        // positions.
        holder.setIsRecyclable(false);

        return holder;
    }

    /**
     * Selection is recomputed before notifyDataSetChanged, so rebinding reads the new
     * selectedPosition.
     */
    void setPresence(PresenceInteractor.PresenceData presence) {
        currentPresence = presence;
        updateSelection();
        notifyDataSetChanged();
    }

    void setPresences(List<Presence> ps) {
        presences.clear();
        presences.addAll(ps);
        updateSelection();
        notifyDataSetChanged();
    }

    private void showPopupMenu(Presence presence, View view) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(MenuRes.presence_item_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemClick(presence, item));
    }

    private boolean onMenuItemClick(Presence presence, MenuItem item) {
        if (item.getItemId() == ViewIds2.menu_edit) {
            listener.onEditPresence(presence);
        } else if (item.getItemId() == ViewIds2.menu_delete) {
            listener.onDeletePresence(presence);
        }

        // Returns true for every item, so the menu treats the click as handled even when it
        // matched neither action.
        return true;
    }

    /**
     * Keeps the current selection while its row still matches; otherwise scans from the top and
     * picks the first match. Example: selectedPosition 3 with a two-row list is out of range, so
     * the scan runs and may leave -1.
     */
    private void updateSelection() {
        if (currentPresence == null) {
            selectedPosition = -1;
            return;
        }
        if (currentPresence.isConflict()) {
            selectedPosition = -1;
            return;
        }

        if (selectedPosition < 0 || selectedPosition >= presences.size()
                || !isMatch(presences.get(selectedPosition))) {
            int index = 0;
            selectedPosition = -1;
            for (Presence p : presences) {
                if (isMatch(p)) {
                    selectedPosition = index;
                    break;
                }

                ++index;
            }
        }
    }

    interface OnPresenceActionListener {
        void onSelectPresence(Presence presence);

        void onEditPresence(Presence presence);

        void onDeletePresence(Presence presence);
    }

    static class PresenceViewHolder extends RecyclerView.ViewHolder {

        private View root;

        private RadioButton radioButton;

        private MXPresenceImageView presenceImage;

        private TextView nameView;

        private TextView statusView;

        private TextView messageView;

        private ImageView menuButton;

        public PresenceViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(ViewIds2.presence_divider);

            radioButton = itemView.findViewById(ViewIds2.presence_radio);

            presenceImage = itemView.findViewById(ViewIds2.presence_icon);

            nameView = itemView.findViewById(ViewIds2.presence_name);

            statusView = itemView.findViewById(ViewIds2.presence_title);

            messageView = itemView.findViewById(ViewIds2.presence_message);

            menuButton = itemView.findViewById(ViewIds2.presence_more);
        }
    }
}
