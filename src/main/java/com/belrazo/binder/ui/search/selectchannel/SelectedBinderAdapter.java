/*
 * Backs the chip strip of selected channels with a simple list of binders that is rebound fully on
 * every change. Clicking a chip's avatar first tells the registered listener about the binder and
 * then removes that chip from this adapter. Every mutation calls notifyDataSetChanged, which is
 * what MXSelectChannelLayout's observer relies on to hide or show the strip.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.ViewIds2;
import app.res.LayoutRes;

import java.util.ArrayList;
import java.util.List;

import app.model2.UserBinder;

import app.util2.BinderUtil;

public class SelectedBinderAdapter extends RecyclerView.Adapter<SelectedBinderAdapter.BinderViewHolder> {
    /**
     * The list is kept in insertion order and duplicates are not checked, so adding the same
     * binder twice shows two chips.
     */
    private List<UserBinder> binders = new ArrayList<>();
    private OnBinderItemListener listener;

    @Override
    public BinderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutRes.itemSelectedChannel, parent, false);
        return new BinderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BinderViewHolder holder, int position) {
        UserBinder item = binders.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }

    /**
     * Removes the first entry equal to the given binder, if any, and rebinds the whole strip.
     */
    public void removeBinder(UserBinder binderEntity) {
        binders.remove(binderEntity);
        notifyDataSetChanged();
    }

    public void addBinder(UserBinder entity) {
        binders.add(entity);
        notifyDataSetChanged();
    }

    public void addBinders(List<UserBinder> entities) {
        binders.addAll(entities);
        notifyDataSetChanged();
    }

    public void setOnBinderItemListener(OnBinderItemListener listener) {
        this.listener = listener;
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface OnBinderItemListener {
        /**
         * 用户被点击，用于在这里删除需求
         */
        void onBinderClick(UserBinder binderEntity);
    }

    class BinderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private ImageView avatarView;

        public BinderViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(ViewIds2.selectedChannelName);
            this.avatarView = itemView.findViewById(ViewIds2.selectedChannelAvatar);
            // Only the avatar is clickable; tapping the name does nothing.
            this.avatarView.setOnClickListener(this);
        }

        public void bind(UserBinder entity) {
            nameView.setText(BinderUtil.getMeetTitle(entity));
            // The binder is stored in the avatar's tag so the click handler can recover which chip
            // was tapped.
            avatarView.setTag(entity);
        }

        /**
         * The listener runs before the chip is removed, so it receives a binder that is still in
         * this adapter's list. The chip is removed even when no listener is set.
         */
        @Override
        public void onClick(View v) {
            UserBinder binderEntity = (UserBinder) v.getTag();
            if (listener != null) listener.onBinderClick(binderEntity);
            removeBinder(binderEntity);
        }
    }
}
