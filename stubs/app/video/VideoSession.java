// Stand-in for the meeting media SDK's video session (the SDK is a device/media service that can't
// be had here): the audio/video engine of the joined meeting, null until video is joined.
package app.video;

import com.belrazo.mxvideo.AVProvider;

public class VideoSession {
    private AVProvider session;

    /** The engine of the joined video; null while not joined. */
    public AVProvider getSession() {
        return session;
    }

    public void join() {
        if (session == null) {
            session = new AVProvider();
        }
    }

    public void leave() {
        session = null;
    }
}
