package recorder;

import androidx.viewpager.widget.ViewPager;

import com.belrazo.android.cameraview.CameraView;

/**
 * Records a clip of the pages being shown (the page viewer's recording mode): it follows the pager
 * it is attached to, shows the camera view in "video" mode, and tells its listener when recording
 * has started.
 */
public interface PageRecorder {

    interface Listener {
        void onRecordStarted();
    }

    void setListener(Listener listener);

    void attachViewPager(ViewPager pager);

    /** The recorder's mode: "video" records the camera with the pages, anything else the pages only. */
    void setMode(String mode);

    void setCameraView(CameraView cameraView);
}
