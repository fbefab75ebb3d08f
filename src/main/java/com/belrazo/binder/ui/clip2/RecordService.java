/*
 * A bound service reached only through its LocalBinder, so a caller gets the instance from onBind
 * and then calls start with the result code and data from the capture-permission screen. The
 * projection field is its only state: non-null means a capture is held. stop releases it and
 * clears the field, and onDestroy calls stop, so the capture ends with the service at the latest.
 */
package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;

import com.belrazo.util.Log;

/**
 * Holds the screen capture the user granted while a page is being recorded: start() takes the
 * result of the capture-permission screen and keeps the MediaProjection until stop().
 */
public class RecordService extends Service {
    private static final String TAG = "RecordService";

    /**
     * Handed out by onBind so a client in the same process can call start, stop and getProjection
     * on this instance directly.
     */
    public class LocalBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private MediaProjection projection;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void start(Context context, int resultCode, Intent data) {
        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // With no manager or no permission data, the call only logs and leaves projection as it
        // was.
        if (manager == null || data == null) {
            Log.w(TAG, "start: no projection manager or no permission data");
            return;
        }
        // getMediaProjection returns null when the result code is not RESULT_OK, so a declined
        // permission leaves isRecording false.
        projection = manager.getMediaProjection(resultCode, data);
        Log.i(TAG, "start: projection={}", projection);
    }

    public MediaProjection getProjection() {
        return projection;
    }

    public boolean isRecording() {
        return projection != null;
    }

    /**
     * Clearing the field after projection.stop makes a second call, such as the one from
     * onDestroy, do nothing.
     */
    public void stop() {
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the capture when the system destroys the service, for example after the last
        // client unbinds.
        stop();
        super.onDestroy();
    }
}
