package app.meet;

import com.belrazo.binder.ui.common.Navigator;

/**
 * The window of the running meeting.
 */
public class MeetRunner {
    private static final MeetRunner INSTANCE = new MeetRunner();

    public static MeetRunner getInstance() {
        return INSTANCE;
    }

    /**
     * Brings the open meeting screen back to the front.
     */
    public void bringToFront() {
        Navigator.navigateToMeetActivity();
    }
}
