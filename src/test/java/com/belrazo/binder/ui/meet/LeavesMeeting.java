package com.belrazo.binder.ui.meet;

import static com.belrazo.mepwl.SignInSteps.idle;

import app.client.SdkClient;
import org.junit.rules.ExternalResource;

/**
 * Signs out before a test and holds its frames to SignInSteps.idle (the main window pulses endlessly while a meeting
 * runs, which Robolectric's own waits would run for ever); after it, leaves the meeting the test joined and signs out.
 */
public class LeavesMeeting extends ExternalResource {
    @Override
    protected void before() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        SdkClient.getInstance().clearSession();
    }

    @Override
    protected void after() {
        MeetManager.getInstance().leaveMeet();
        idle();
        SdkClient.getInstance().clearSession();
    }
}
