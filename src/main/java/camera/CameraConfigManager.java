package camera;

import android.graphics.Point;
import android.hardware.Camera;

/**
 * The scanner camera's settings: the preview size its frames come in (PreviewFrameCallback hands it
 * on with each frame), read from the opened camera's parameters.
 */
final class CameraConfigManager {

    private Point cameraResolution;

    void initFromCameraParameters(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        cameraResolution = new Point(size.width, size.height);
    }

    Point getCameraResolution() {
        return cameraResolution;
    }
}
