package meet;

import app.sdk.Callback;
import meetedit.MeetEditRequest;

/**
 * The host's handler of meet actions on a chat's meet feeds: its listener hears of a request to
 * edit a meet (MeetEditRequest) when the host edits meets itself.
 */
public class MeetActionHandler {

    private Callback<MeetEditRequest> listener;

    public Callback<MeetEditRequest> getListener() {
        return listener;
    }

    public void setListener(Callback<MeetEditRequest> listener) {
        this.listener = listener;
    }
}
