/*
 * Tracks the row views of each adapter and, on release, clears the drawable of every ImageView
 * those rows still hold. The map holds its adapter keys weakly, so an adapter that is collected
 * without release drops its entry. Rows are weak references, so rows that were already collected
 * are skipped. attach and its aliases add a row. release and its aliases remove the whole entry,
 * so a second release of the same adapter does nothing.
 */
package app.util2;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the row views an adapter made, so that when the list goes away (release) the images the
 * rows still hold are let go. attach/attachTo/setupItemView add a row; release/detach/
 * releaseAdapter let go of all rows of an adapter.
 */
public final class AdapterUtil {
    private static final Map<Object, List<WeakReference<View>>> ROWS = new WeakHashMap<>();

    private AdapterUtil() {
    }

    public static void attach(Object adapter, View row) {
        if (adapter == null || row == null) {
            return;
        }
        synchronized (ROWS) {
            List<WeakReference<View>> rows = ROWS.get(adapter);
            if (rows == null) {
                rows = new ArrayList<>();
                ROWS.put(adapter, rows);
            }
            // Duplicates are not checked, so a row attached twice is held twice and cleared twice
            // on release.
            rows.add(new WeakReference<>(row));
        }
    }

    public static void attachTo(Object adapter, View row) {
        attach(adapter, row);
    }

    public static void setupItemView(Object adapter, View row) {
        attach(adapter, row);
    }

    public static void release(Object adapter) {
        List<WeakReference<View>> rows;
        synchronized (ROWS) {
            // The entry is taken out under the lock, and the views are walked outside it.
            rows = ROWS.remove(adapter);
        }
        if (rows == null) {
            return;
        }
        for (WeakReference<View> ref : rows) {
            View row = ref.get();
            if (row != null) {
                clearImages(row);
            }
        }
    }

    public static void detach(Object adapter) {
        release(adapter);
    }

    public static void releaseAdapter(Object adapter) {
        release(adapter);
    }

    private static void clearImages(View view) {
        // An ImageView is cleared without descending into it, and a ViewGroup is searched
        // depth-first, so nested images are cleared too.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearImages(group.getChildAt(i));
            }
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
