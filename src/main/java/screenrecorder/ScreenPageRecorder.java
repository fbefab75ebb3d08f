package screenrecorder;

import android.content.Context;

import com.belrazo.binder.ui.clip2.RecordService;

import recorder.SimplePageRecorder;

/** The page recorder that records the screen through the capture the user granted (RecordService). */
public class ScreenPageRecorder extends SimplePageRecorder {
    private final int densityDpi;
    private RecordService recordService;

    public ScreenPageRecorder(Context context, int densityDpi) {
        super(context);
        this.densityDpi = densityDpi;
    }

    public void setRecordService(RecordService recordService) {
        this.recordService = recordService;
    }
}
