/*
 * Holds UI helpers: an indicator width that grows with elapsed time, a throttle that spots a call
 * site hit again within 600 ms, and shrinking a TextView's text to fit its width. The throttle
 * keeps its last-call times in one static map shared by every caller.
 */
package app.util2;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

import com.belrazo.binder.ui.util.FragmentNavigator;

import java.util.HashMap;
import java.util.Map;

import core.AppContext;

public class UiUtils {
    private static Map<String,Long> lastCallTimes = new HashMap<>();
    private static int throttleIntervalMs = 600;

    /**
     * Takes elapsed milliseconds. Up to 10 s the width is 30 dp; after that each second adds 120
     * dp in pixels divided by 50 with integer division. At density 2 that is 60 px plus 4 px per
     * second, so 15 s gives 80 px.
     */
    public static int getIndicatorWidth(long current) {
        int sec = (int)current / 1000;
        if (sec <= 10) {
            return FragmentNavigator.dpToPx(AppContext.getContext(), 30.0F);
        } else {
            return FragmentNavigator.dpToPx(AppContext.getContext(), 30.0F) + (FragmentNavigator.dpToPx(AppContext.getContext(), 120.0F) / 50) * (sec - 10);
        }
    }

    // True when the same call site was hit again within the throttle interval.
    public static boolean isRepeatedCall() {
        // The map is cleared once it passes 1000 entries, which keeps it bounded.
        if (lastCallTimes.size() > 1000) {
            lastCallTimes.clear();
        }
        // Frame 1 is the caller of this method, so the key of file name plus line number throttles
        // each call site on its own.
        StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
        String key = stackTraceElement.getFileName() + stackTraceElement.getLineNumber();
        Long lastCallTime = lastCallTimes.get(key);
        long nowMillis = System.currentTimeMillis();
        lastCallTimes.put(key, Long.valueOf(nowMillis));
        // On a first call the missing time counts as 0, so delta is the current time and the
        // result is false; a delta of 0 also gives false.
        long delta = nowMillis - (lastCallTime == null ? 0 : lastCallTime);
        return 0 < delta && delta < throttleIntervalMs;
    }

    /**
     * Does nothing until the view has a width. The text is reset to the default size before it is
     * measured, so the ratio is taken against that size, and the text only shrinks, down to the
     * lower bound. For example, a width of 200 px with text measuring 250 px at 40 px gives a
     * ratio of 0.8 and a size of 32 px.
     */
    public static void shrinkTextToFit(TextView t, int defaultSizeInPx, int lowerBoundInPx) {
        Paint paint = t.getPaint();
        int desired = t.getWidth();
        if (desired == 0) {
            return;
        }
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSizeInPx);
        float ratio = desired / paint.measureText(t.getText().toString());
        //Shrink only
        if (ratio <= 1.0f) {
            float newTextSize = Math.max(lowerBoundInPx, ratio * defaultSizeInPx);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        }
    }
}
