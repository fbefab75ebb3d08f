/*
 * Lets a RecyclerView's rows open a context menu that knows which row was pressed, as a ListView's
 * rows do. When a row asks for a context menu, showContextMenuForChild looks up the row's adapter
 * position and item id and keeps them with the view in contextMenuInfo. It then lets the framework
 * build the menu, and the framework reads this info back through getContextMenuInfo.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose rows open the list's context menu with an AdapterContextMenuInfo
 * (position and id of the row), as a ListView does.
 */
public class ContextMenuRecyclerView extends RecyclerView {
    /**
     * Replaced on each context-menu request, before the menu is built; it is null until the first
     * request.
     */
    private MenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(@NonNull Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        int position = getChildAdapterPosition(originalView);
        // A view with no adapter position (getChildAdapterPosition gives NO_POSITION, -1) gets no
        // menu.
        if (position < 0) {
            return false;
        }
        // Without an adapter the id is NO_ID (-1).
        long id = getAdapter() != null ? getAdapter().getItemId(position) : NO_ID;
        contextMenuInfo = new MenuInfo(originalView, position, id);
        return super.showContextMenuForChild(originalView);
    }

    @Override
    public boolean showContextMenuForChild(View originalView, float x, float y) {
        // Same steps as the overload above, for a menu anchored at the touch point x, y.
        int position = getChildAdapterPosition(originalView);
        if (position < 0) {
            return false;
        }
        long id = getAdapter() != null ? getAdapter().getItemId(position) : NO_ID;
        contextMenuInfo = new MenuInfo(originalView, position, id);
        return super.showContextMenuForChild(originalView, x, y);
    }

    /** The pressed row: its view, adapter position and id. */
    public static class MenuInfo extends AdapterView.AdapterContextMenuInfo {
        public MenuInfo(View targetView, int position, long id) {
            super(targetView, position, id);
        }
    }
}
