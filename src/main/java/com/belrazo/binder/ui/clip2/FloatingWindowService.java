package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.util.Log;

/**
 * Shows the camera in a small window floating over other apps while a page is being recorded
 * (the page view binds to it with "cameraId" and "statusBarHeight"). The device camera itself is
 * the camera library's; this service only holds its view in an overlay window.
 */
public class FloatingWindowService extends Service {
    private static final String TAG = "FloatingWindowService";

    /** Told when the floating window goes away. */
    public interface Listener {
        default void onFloatingWindowClosed() {
        }
    }

    public class LocalBinder extends Binder {
        public FloatingWindowService getService() {
            return FloatingWindowService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private Listener callback;
    private CameraView cameraView;
    private WindowManager windowManager;
    private boolean attached;

    @Override
    public IBinder onBind(Intent intent) {
        int cameraId = intent.getIntExtra("cameraId", 0);
        int statusBarHeight = intent.getIntExtra("statusBarHeight", 0);
        Log.i(TAG, "onBind: cameraId={}, statusBarHeight={}", cameraId, statusBarHeight);
        cameraView = new CameraView(this);
        cameraView.setFacing(cameraId);
        attach(statusBarHeight);
        return binder;
    }

    private void attach(int statusBarHeight) {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        int size = (int) (120 * getResources().getDisplayMetrics().density);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.y = statusBarHeight;
        try {
            windowManager.addView(cameraView, lp);
            attached = true;
        } catch (RuntimeException e) {
            Log.w(TAG, "attach: cannot show the floating window: {}", e.getMessage());
        }
    }

    public void setCallback(Listener callback) {
        this.callback = callback;
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    /** Shows the camera with the given id in the window. */
    public void switchCamera(int cameraId) {
        if (cameraView != null) {
            cameraView.setFacing(cameraId);
        }
    }

    /** Takes the window off the screen; the listener hears it. */
    public void detach() {
        if (attached && windowManager != null) {
            windowManager.removeView(cameraView);
            attached = false;
        }
        if (callback != null) {
            callback.onFloatingWindowClosed();
        }
    }

    @Override
    public void onDestroy() {
        if (attached && windowManager != null) {
            windowManager.removeView(cameraView);
            attached = false;
        }
        super.onDestroy();
    }
}
