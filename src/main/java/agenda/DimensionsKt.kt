/*
 * Converts density-independent pixels to pixels using the system-wide display metrics.
 */
package agenda

import android.content.res.Resources
import android.util.TypedValue

fun dpToPx(dp: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp, Resources.getSystem().getDisplayMetrics()
    )
}
