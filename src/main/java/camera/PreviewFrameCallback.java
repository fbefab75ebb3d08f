/*
 * Passes camera preview frames to a Handler, one message per setHandler call. The handler is
 * cleared after sending, so later frames are only logged until setHandler runs again. When not
 * continuous, the callback also clears the camera's preview callback on the first frame it
 * receives.
 */
package camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.belrazo.util.Log;

final class PreviewFrameCallback implements Camera.PreviewCallback {

    private static final String TAG = "f";

    private final CameraConfigManager cameraConfig;

    private final boolean continuous;

    private Handler handler;

    private int msg;

    PreviewFrameCallback(CameraConfigManager config, boolean continuous) {

        cameraConfig = config;

        this.continuous = continuous;
    }

    void setHandler(Handler handler, int msg) {

        this.handler = handler;

        this.msg = msg;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        Point resolution = cameraConfig.getCameraResolution();

        if (!continuous) {

            camera.setPreviewCallback(null);
        }

        if (handler != null) {

            // arg1 and arg2 carry the configured camera resolution, and obj carries the raw frame
            // bytes.
            Message message = handler.obtainMessage(msg, resolution.x, resolution.y, data);

            message.sendToTarget();

            handler = null;

        } else {

            Log.d(TAG, "Got preview callback, but no handler for it");
        }
    }
}
