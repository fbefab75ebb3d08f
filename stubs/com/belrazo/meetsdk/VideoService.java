// Stand-in for the meeting media SDK's video component (the SDK is a device/media service that can't
// be had here): the video tracks of a meeting's participants and the spotlighted one. No frames flow:
// a track is added when a participant turns the camera on and removed when it is turned off, and the
// listener hears of it.
package com.belrazo.meetsdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import session.VideoSession;

public class VideoService implements VideoSession {

    /** What the video views hear of the meeting's video. */
    public interface Listener {
        void onVideoTrackAdded(VideoService session, VideoTrack track);

        void onVideoTrackRemoved(VideoService session, VideoTrack track);

        void onActiveSpeakerTrackChanged(VideoService session, VideoTrack track, String rosterID);

        void onVideoLayoutChanged(VideoService session);

        void onVideoBlockStatusChanged(VideoService session, VideoTrack track, boolean block);

        void onVideoDimensionChanged(VideoService session, VideoTrack track, VideoTrack.Dimension dimension);

        void onSessionError(VideoService session, SessionError error);

        void onPresenterChanged();

        void onVideoSessionClosed(VideoService session);

        void onSpotlightTrackChanged(VideoService session, VideoTrack track);
    }

    private final List<VideoTrack> tracks = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private VideoTrack spotlightTrack;
    private boolean closed;

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public Collection<VideoTrack> getVideoTracks() {
        return new ArrayList<>(tracks);
    }

    /** The participant's track; null when its camera is off. */
    public VideoTrack getVideoTrack(String rosterId) {
        for (VideoTrack track : tracks) {
            if (track.getParticipant().getRosterId().equals(rosterId)) {
                return track;
            }
        }
        return null;
    }

    /** The participant turned the camera on. */
    public VideoTrack addTrack(ComposerView participant) {
        VideoTrack track = getVideoTrack(participant.getRosterId());
        if (track == null && !closed) {
            track = new VideoTrack(participant);
            tracks.add(track);
            for (Listener l : new ArrayList<>(listeners)) {
                l.onVideoTrackAdded(this, track);
            }
        }
        return track;
    }

    /** The participant turned the camera off. */
    public void removeTrack(String rosterId) {
        Iterator<VideoTrack> it = tracks.iterator();
        while (it.hasNext()) {
            VideoTrack track = it.next();
            if (track.getParticipant().getRosterId().equals(rosterId)) {
                it.remove();
                if (track == spotlightTrack) {
                    spotlightTrack = null;
                }
                for (Listener l : new ArrayList<>(listeners)) {
                    l.onVideoTrackRemoved(this, track);
                }
            }
        }
    }

    /** The participant now speaks. */
    public void setActiveSpeaker(String rosterId) {
        VideoTrack track = getVideoTrack(rosterId);
        for (Listener l : new ArrayList<>(listeners)) {
            l.onActiveSpeakerTrackChanged(this, track, rosterId);
        }
    }

    /** Another participant presents now. */
    public void notifyPresenterChanged() {
        for (Listener l : new ArrayList<>(listeners)) {
            l.onPresenterChanged();
        }
    }

    public VideoTrack getSpotlightTrack() {
        return spotlightTrack;
    }

    /** Shows one track to everyone as the large video (null: nobody). */
    @Override
    public void setSpotlightTrack(VideoTrack track, ApiCallback<Void> callback) {
        if (closed) {
            if (callback != null) {
                callback.onError(new SessionError(404, "video session closed"));
            }
            return;
        }
        if (track != null && !tracks.contains(track)) {
            if (callback != null) {
                callback.onError(new SessionError(404, "no such video track"));
            }
            return;
        }
        spotlightTrack = track;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /** The meeting's video ended: all tracks go. */
    public void close() {
        if (closed) {
            return;
        }
        for (VideoTrack track : new ArrayList<>(tracks)) {
            removeTrack(track.getParticipant().getRosterId());
        }
        closed = true;
        for (Listener l : new ArrayList<>(listeners)) {
            l.onVideoSessionClosed(this);
        }
        listeners.clear();
    }
}
