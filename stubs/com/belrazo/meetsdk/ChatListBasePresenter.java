// Stand-in for the meeting media SDK's video track contract (the SDK is a device/media service that
// can't be had here): one roster entry's video, which render views are attached to at a quality,
// with its role (this device's camera or a remote one) and its frame counts.
package com.belrazo.meetsdk;

public interface ChatListBasePresenter {

    enum RequestQuality {
        Low, Standard, High, HD
    }

    enum TrackRole {
        Local, Remote
    }

    /** Frames sent and received on the track. */
    class TrackStats {
        public long sent;
        public long received;
    }

    ComposerView getRoster();

    void attach(RenderViewGroup view, RequestQuality q);

    void detach(RenderViewGroup view);

    TrackStats getStats();
}
