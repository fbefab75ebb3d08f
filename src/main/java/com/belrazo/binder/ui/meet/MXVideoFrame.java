/*
 * A frame layout that reports clicks on itself to one listener and passes itself as the clicked
 * frame.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MXVideoFrame extends FrameLayout {

    public interface FrameEventListener {
        void onFrameClicked(MXVideoFrame videoFrame);
    }

    FrameEventListener eventListener;

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClickListener();
    }

    private void setupClickListener() {
        setOnClickListener(this::onFrameClick);
    }

    /**
     * The cast holds because this handler is only registered on the frame itself.
     */
    private void onFrameClick(View view) {
        if (eventListener != null) {
            eventListener.onFrameClicked((MXVideoFrame)view);
        }
    }

    /**
     * After this call, clicks are no longer reported, and setOnEventListener does not install the
     * handler again.
     */
    public void clearClickListener() {
        setOnClickListener(null);
    }

    public void setOnEventListener(FrameEventListener listener) {
        eventListener = listener;
    }

}
