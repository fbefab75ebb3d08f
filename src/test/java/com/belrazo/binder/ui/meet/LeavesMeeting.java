package com.belrazo.binder.ui.meet;

import static com.belrazo.mepwl.SignInSteps.idle;

import app.client.SdkClient;
import org.junit.rules.ExternalResource;

/** Signs out before a test; after it, leaves the meeting the test joined and signs out. */
public class LeavesMeeting extends ExternalResource {
    @Override
    protected void before() {
        SdkClient.getInstance().clearSession();
    }

    @Override
    protected void after() {
        MeetManager.getInstance().leaveMeet();
        idle();
        SdkClient.getInstance().clearSession();
    }
}
