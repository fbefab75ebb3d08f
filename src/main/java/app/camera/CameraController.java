package app.camera;

import android.graphics.Bitmap;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;

/**
 * a common camera controller for photo/video capture.
 */
public interface CameraController {

    /**
     * set listener to monitor camera state change.
     *
     * @param listener listener
     */
    void setListener(CameraListener listener);

    /**
     * set preview view to render the camera preview.
     *
     * @param previewView preview view.
     */
    void setPreviewView(View previewView);

    /**
     * Takes the library's CameraView directly, whereas setPreviewView accepts any View.
     */
    void setCameraView(CameraView view);

    /**
     * set root path where captured media will be saved.
     *
     * @param outputPath output file path.
     */
    void setOutputPath(String outputPath);

    /**
     * take photo.
     */
    void takePhoto();

    /**
     * check if video recording is in progress
     *
     * @return true if its recording video else false
     */
    boolean isRecording();

    /**
     * start video recording
     */
    void startRecording();

    /**
     * stop video recording
     */
    void stopRecording();

    /**
     * gets the recording duration
     */
    long getDuration();

    /**
     *  stop the camera.
     */
    void stopCamera();

    /** Shows the camera's preview. */
    void show();

    /**
     * Callback to listen to camera events.
     */
    interface CameraListener {

        /**
         * does something when camera is opened.
         */
        void onCameraOpened();

        /**
         * does something when camera is closed.
         */
        void onCameraClosed();

        /**
         * does something when camera encounters unexpected error.
         */
        void onCameraError();

        /**
         * does something when user takes photo successfully.
         */

        void onPhotoTaken();

        /**
         * does something when user takes video successfully.
         */
        void onVideoSaved(String path, long duration);

        /**
         * processing captured photos.
         * @param bitmap captured photo bitmap
         * @return the bitmap to use
         */
        Bitmap onBitmapProcessed(Bitmap bitmap);
    }
}
