/*
 * Keeps the listener, pager, mode and camera view it is given and acts on none of them: it never
 * records, so its listener never hears onRecordStarted.
 */
package recorder;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.belrazo.android.cameraview.CameraView;

/** The page recorder used when screen capture is not available. */
public class SimplePageRecorder implements PageRecorder {
    /**
     * Protected so subclasses can read them; each stays null until its setter is called.
     */
    protected final Context context;
    protected Listener listener;
    protected ViewPager pager;
    protected String mode;
    protected CameraView cameraView;

    public SimplePageRecorder(Context context) {
        this.context = context;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void attachViewPager(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }
}
