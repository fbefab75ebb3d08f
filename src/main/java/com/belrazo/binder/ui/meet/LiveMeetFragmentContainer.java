/*
 * A frame layout that reports confirmed single taps anywhere inside it to one listener, while
 * still passing every touch on to its children unchanged.
 */
package com.belrazo.binder.ui.meet;

import core.AppContext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

public class LiveMeetFragmentContainer extends FrameLayout {

    public interface MotionEventListener {
        void onSingleTap();
    }

    private MotionEventListener motionEventListener;
    /**
     * Built with the application context; the false return does not matter because
     * dispatchTouchEvent ignores the detector's result.
     */
    private GestureDetectorCompat gestureDetector = new GestureDetectorCompat(AppContext.getContext(),
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (motionEventListener != null) {
                        motionEventListener.onSingleTap();
                    }
                    return false;
                }

            });

    public LiveMeetFragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before normal dispatch, so taps are noticed even when a
        // child consumes them.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A null listener turns tap reporting off.
     */
    void setMotionEventListener(MotionEventListener listener) {
        motionEventListener = listener;
    }
}
