// Stand-in for the meeting media SDK's sharing part (the SDK is a device/media service that can't be
// had here): what is being shared in a meeting. No screen or page content flows.
package com.belrazo.meetsdk;

public interface MeetShare {

    /**
     * The kind of sharing that started or stopped (Session.ComponentType).
     */
    interface ShareInfo {
    }
}
