/*
 * An ItemTouchHelper callback, attached in the constructor, reads this view's flags and listeners
 * at the time of each gesture, so the setters take effect whenever they are called. Dragging is
 * always up and down; swiping works in both directions only while swipe is enabled and a menu
 * creator is set. A swipe never removes the row: it builds a fresh menu, rebinds the row and
 * reports action index 0. On a move only the display is notified, so the backing data changes only
 * through what the drag listener does in onItemMoved.
 */
package com.belrazo.binder.ui.pageview.sign.dragrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.SwipeMenu;

/**
 * A list whose rows can be reordered by a long-press drag and swiped to run the row's first swipe
 * action (the actions come from the menu creator). The drag listener hears the drag start, each
 * move and the drop; the swipe listener hears which action of which row was chosen.
 */
public class DragableRecyclerView extends RecyclerView {

    /** Fills the swipe actions of a row. */
    public interface MenuCreator {
        void onCreateMenu(SwipeMenu menu);
    }

    public interface OnItemDragListener {
        void onItemDragStart(ViewHolder viewHolder, int pos);

        boolean shouldInterceptDrag();

        void onItemMoved(RecyclerView fromView, ViewHolder fromHolder, int fromPos, ViewHolder toHolder, int toPos,
                         int dragPoint, int offset);

        void onItemDragEnd(RecyclerView recyclerView, ViewHolder target);
    }

    public interface OnSwipedMenuItemClickListener {
        void onItemClick(int position, ViewHolder viewHolder, SwipeMenu menu, int menuPosition);
    }

    private MenuCreator menuCreator;
    private OnItemDragListener dragListener;
    private OnSwipedMenuItemClickListener swipeListener;
    private boolean swipeEnabled;
    private boolean longPressDragEnabled;

    public DragableRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public DragableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // attachToRecyclerView registers the helper on this view, so no field is needed to keep
        // it.
        new ItemTouchHelper(new Callback()).attachToRecyclerView(this);
    }

    public void setMenuCreator(MenuCreator creator) {
        menuCreator = creator;
    }

    public void setSwipeEnable(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        longPressDragEnabled = enabled;
    }

    public void setOnItemDragListener(OnItemDragListener listener) {
        dragListener = listener;
    }

    public void setOnSwipedMenuItemClickListener(OnSwipedMenuItemClickListener listener) {
        swipeListener = listener;
    }

    /**
     * An inner class, so every callback reads the outer view's current fields rather than copies
     * taken at attach time.
     */
    private class Callback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            // A swipe flag of 0 means rows cannot be swiped at all, matching
            // isItemViewSwipeEnabled below.
            int swipe = swipeEnabled && menuCreator != null ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
            return makeMovementFlags(drag, swipe);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Asked each time a long press could start a drag: a listener returning true vetoes
            // that drag. With no listener set, only the flag decides.
            return longPressDragEnabled && (dragListener == null || !dragListener.shouldInterceptDrag());
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return swipeEnabled && menuCreator != null;
        }

        @Override
        public void onSelectedChanged(@Nullable ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // This callback also fires with the idle state and a null holder when an interaction
            // ends, and with the swipe state; only a drag start is reported. The position can be
            // RecyclerView.NO_POSITION (-1) while adapter updates are pending.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null && dragListener != null) {
                dragListener.onItemDragStart(viewHolder, viewHolder.getAdapterPosition());
            }
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder from, @NonNull ViewHolder to) {
            if (dragListener != null) {
                // The last two arguments are always 0. Positions are read before the adapter is
                // notified, so dragging row 2 over row 3 reports fromPos 2 and toPos 3.
                dragListener.onItemMoved(recyclerView, from, from.getAdapterPosition(), to, to.getAdapterPosition(),
                        0, 0);
            }
            if (getAdapter() != null) {
                // Only the display is told about the move. Returning true tells ItemTouchHelper
                // the move took place, so it goes on tracking the dragged row from its new place.
                getAdapter().notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
            }
            return true;
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
            // clearView runs at the end of any drag or swipe, so onItemDragEnd is heard after a
            // swipe as well.
            super.clearView(recyclerView, viewHolder);
            if (dragListener != null) {
                dragListener.onItemDragEnd(recyclerView, viewHolder);
            }
        }

        @Override
        public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
            int position = viewHolder.getAdapterPosition();
            // A new, empty menu on every swipe, so the creator fills it from scratch each time.
            // The swipe direction is ignored: both directions lead to the same action.
            SwipeMenu menu = new SwipeMenu();
            if (menuCreator != null) {
                menuCreator.onCreateMenu(menu);
            }
            if (getAdapter() != null) {
                // Rebinding the row brings the swiped-out view back into place instead of leaving
                // it off screen.
                getAdapter().notifyItemChanged(position);
            }
            // With an empty menu the swipe only resets the row and nothing is reported.
            if (swipeListener != null && !menu.getMenuItems().isEmpty()) {
                swipeListener.onItemClick(position, viewHolder, menu, 0); // the first swipe action's index
            }
        }
    }
}
