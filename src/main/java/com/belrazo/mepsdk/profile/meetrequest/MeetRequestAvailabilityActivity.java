package com.belrazo.mepsdk.profile.meetrequest;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The profile's meeting-request availability page (InternalProfileDetailFragment.onMeetRequestClick
 * starts it). The first commit holds nothing of its content, so it is a blank page.
 */
public class MeetRequestAvailabilityActivity extends AppCompatActivity {
}
