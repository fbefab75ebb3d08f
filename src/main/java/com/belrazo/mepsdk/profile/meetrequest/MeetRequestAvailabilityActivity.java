package com.belrazo.mepsdk.profile.meetrequest;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The profile's meeting-request availability page (InternalProfileDetailFragment.onMeetRequestClick
 * starts it). It has no content: a blank page.
 */
public class MeetRequestAvailabilityActivity extends AppCompatActivity {
}
