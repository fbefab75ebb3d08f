package app.meet;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;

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

    public void returnToMeet() {
        bringToFront();
    }

    public void openMeet() {
        bringToFront();
    }

    /** A meeting is running (this user is in it). */
    public boolean isRunning() {
        return MeetManager.isInMeeting();
    }

    /** Leaves the running meeting and lets its screen close. */
    public void leaveMeet() {
        MeetManager.getInstance().leaveMeet();
    }

    public void stop() {
        leaveMeet();
    }
}
