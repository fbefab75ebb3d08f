/*
 * Checks the clipboard through MeetUriHandler for the given activity and opens
 * HandleMeetingLinkFragment for each accepted meeting URI, passing false for both the auto-join
 * and start-meeting flags.
 */
package app.meetinglink;

import callback.Emitter;

import android.app.Activity;
import android.net.Uri;

import app.call.util.MeetUriHandler;

public class MeetingUriOpenAction implements Emitter<Activity> {
    @Override
    public void accept(Activity activity) {
        MeetUriHandler.getInstance().checkClipboard(activity, new MeetUriHandler.UriCallback() {
            @Override
            public void onUriAccepted(Activity activity, Uri uri, String domain, String sessionKey) {
                HandleMeetingLinkFragment.show(activity, uri, false, false);
            }
        });
    }
}
