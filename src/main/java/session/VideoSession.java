package session;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.VideoTrack;

import java.util.Collection;

/**
 * The running meeting's video (MeetManager.getVideoManager()): the participants' video tracks and
 * the spotlighted one.
 */
public interface VideoSession {

    Collection<VideoTrack> getVideoTracks();

    /** Shows the track to everyone as the large video (null: nobody); callback when done. */
    void setSpotlightTrack(VideoTrack track, ApiCallback<Void> callback);
}
