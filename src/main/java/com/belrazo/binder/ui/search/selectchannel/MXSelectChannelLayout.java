/*
 * Shows the currently selected channels as a horizontal, scrollable strip that hides itself
 * whenever it holds no items. The layout creates its own SelectedBinderAdapter and RecyclerView
 * and forwards add, remove, count and click-listener calls to that adapter. A data observer on the
 * adapter switches this layout between GONE and VISIBLE whenever the adapter reports a full data
 * change.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.Placeholders;

import com.belrazo.binder.ui.widget.SpacingItemDecoration;
import com.belrazo.util.Log;

import java.util.List;

import app.model2.UserBinder;

public class MXSelectChannelLayout extends LinearLayout {
    private RecyclerView recyclerView;
    private SelectedBinderAdapter adapter;
    /**
     * Only onChanged is overridden, which is enough because every mutation in
     * SelectedBinderAdapter ends with notifyDataSetChanged. Adding the first chip makes the layout
     * VISIBLE and removing the last one makes it GONE.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        /**
         * 当改变adapter里面的数据时，会调用该状态码。
         * 在这个方法里面最适合做判空的处理
         */
        @Override
        public void onChanged() {
            MXSelectChannelLayout.this.setVisibility(
                    MXSelectChannelLayout.this.adapter.getItemCount() == 0 ? GONE : VISIBLE);
        }
    };

    /**
     * The only constructor takes an AttributeSet, so this view is meant to be inflated from XML,
     * as the fragment does.
     */
    public MXSelectChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs, 0);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyle) {
        adapter = new SelectedBinderAdapter();
        // The observer is registered before the adapter is attached, so it also sees the very
        // first batch of chips.
        adapter.registerAdapterDataObserver(adapterObserver);
        recyclerView = new RecyclerView(context);
        // Items run left to right, so the strip grows sideways as channels are picked.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new SpacingItemDecoration(getContext(), Placeholders.itemSpacing, Placeholders.itemSpacing, Placeholders.itemSpacing));
        addView(recyclerView);
    }

    /**
     * 添加用户到列表。用于搜索到用户
     */
    public void addBinder(UserBinder binderEntity) {
        // A null binder is logged and ignored, so the adapter list never contains null entries
        // from this path.
        if (binderEntity == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) adapter.addBinder(binderEntity);
    }

    /**
     * A null list is logged and dropped. Otherwise every entry is appended in one call and one
     * change notification.
     */
    public void addBinders(List<UserBinder> entities) {
        if (entities == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.addBinders(entities);
        }
    }

    public void removeBinder(UserBinder binderEntity) {
        if (binderEntity == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) adapter.removeBinder(binderEntity);
    }

    public void setOnContactsListener(OnContactsListener listener) {
    }

    /**
     * Returns 0 when the adapter has not been created yet. After construction it reflects only the
     * selected chips.
     */
    public int getItemCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /**
     * Chip clicks are routed straight to the given listener. The adapter also removes the clicked
     * chip itself after calling the listener.
     */
    public void setOnBinderItemListener(SelectedBinderAdapter.OnBinderItemListener listener) {
        if (adapter != null) adapter.setOnBinderItemListener(listener);
    }

    public interface OnContactsListener {
    }
}
