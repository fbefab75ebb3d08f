/*
 * Adds nothing to RecyclerView beyond its three standard constructors, so it can be named in
 * layouts. Its layout manager and adapter still come from the caller, as with any RecyclerView.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/** The app's list view: a RecyclerView, vertical by default. */
public class MXRecyclerView extends RecyclerView {

    public MXRecyclerView(@NonNull Context context) {
        super(context);
    }

    public MXRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MXRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
