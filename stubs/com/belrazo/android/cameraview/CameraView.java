package com.belrazo.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the camera library's preview view (the device camera is not available here): a
 * plain view the camera controllers attach to, that remembers which camera it shows.
 */
public class CameraView extends FrameLayout {
    private int facing;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }
}
