/*
 * Keeps its own copy of a list of BinderPage and shows it in a three-column grid through an inner
 * adapter set up in the constructor. setListItems replaces the copy and rebinds every cell. Each
 * cell is built in code as a square ImageView over a TextView, and binding fills the square from
 * the page's thumbnail file when that file exists on the device. A tap calls whichever listener is
 * set at the time of the tap, passing the page bound to that cell.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model2.BinderPage;
import file.browser.PreviewCallbacks;

/**
 * The pages of a file as a grid of previews: each shows the page's thumbnail (when it is on the
 * device) and its number; a tap reports the page to the listener.
 */
public class MultiPagesContainer extends RecyclerView {
    private static final int COLUMNS = 3;

    /**
     * Filled only by setListItems; the adapter reads it by position, so every change must be
     * followed by a notify, as setListItems does.
     */
    private final List<BinderPage> pages = new ArrayList<>();
    private PreviewCallbacks.OnPreviewClickListener listener;

    public MultiPagesContainer(@NonNull Context context) {
        this(context, null);
    }

    public MultiPagesContainer(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new GridLayoutManager(context, COLUMNS));
        setAdapter(new PagesAdapter());
    }

    public void setOnPreviewClickListener(PreviewCallbacks.OnPreviewClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list empties the grid. The entries are copied, so later changes to the caller's list
     * show only after another call.
     */
    public void setListItems(List<BinderPage> list) {
        pages.clear();
        if (list != null) {
            pages.addAll(list);
        }
        // getAdapter() is null once setAdapter(null) has been called on this view, so the check
        // keeps that case from throwing.
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    private static class PageHolder extends ViewHolder {
        final ImageView thumbnail;
        final TextView number;

        PageHolder(LinearLayout root, ImageView thumbnail, TextView number) {
            super(root);
            this.thumbnail = thumbnail;
            this.number = number;
        }
    }

    private class PagesAdapter extends Adapter<PageHolder> {
        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            // Each cell is a square one third of the list's width. Before the list is laid out its
            // width is 0, so a third of the screen width is used instead; for example, a 1080 px
            // screen gives 360 px squares.
            int size = parent.getWidth() > 0 ? parent.getWidth() / COLUMNS
                    : context.getResources().getDisplayMetrics().widthPixels / COLUMNS;
            ImageView thumbnail = new ImageView(context);
            thumbnail.setAdjustViewBounds(true);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
            TextView number = new TextView(context);
            number.setGravity(Gravity.CENTER);
            root.addView(number, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The width is fixed to the square, and the height grows to fit the number below it.
            root.setLayoutParams(new LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new PageHolder(root, thumbnail, number);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            BinderPage page = pages.get(position);
            // Page numbers count from 1 by position in the list, not from any field of the page.
            holder.number.setText(String.valueOf(position + 1));
            String path = page.getThumbnailPath();
            // Cells are reused, so the image is cleared when there is no file; otherwise a
            // previous page's thumbnail would stay in the cell.
            if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
                holder.thumbnail.setImageBitmap(BitmapFactory.decodeFile(path));
            } else {
                holder.thumbnail.setImageDrawable(null);
            }
            // Set again on each bind so the tap reports the page now in this cell. The listener is
            // read at tap time, so one set after binding still gets taps.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPreviewClick(page);
                }
            });
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }
}
