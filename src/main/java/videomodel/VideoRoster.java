package videomodel;

import app.model2.SessionRoster;

import com.belrazo.meetsdk.VideoTrack;

/**
 * A participant as the meeting's video views show one: the roster entry it was built from, its
 * name, self/host marks, whether the name is drawn, whether it is the active (large) video or the
 * selected thumbnail, whether its video is on, blocked and ready, and its video size (null until
 * known). Two video rosters are equal when they have the same roster id.
 */
public class VideoRoster {
    private SessionRoster participant;
    private String rosterId;
    private String name;
    private boolean self;
    private boolean host;
    private boolean active;
    private boolean selected;
    private boolean videoOn;
    private boolean blocked;
    private boolean trackReady;
    private boolean spotlight;
    private VideoTrack.Dimension size;

    public VideoRoster(SessionRoster participant) {
        updateParticipant(participant);
    }

    public VideoRoster(VideoRoster other) {
        participant = other.participant;
        rosterId = other.rosterId;
        name = other.name;
        self = other.self;
        host = other.host;
        active = other.active;
        selected = other.selected;
        videoOn = other.videoOn;
        blocked = other.blocked;
        trackReady = other.trackReady;
        spotlight = other.spotlight;
        size = other.size;
    }

    /** Takes the roster entry's current name and marks; the video state is kept. */
    public void updateParticipant(SessionRoster participant) {
        this.participant = participant;
        rosterId = participant.getRosterId();
        name = participant.getName();
        self = participant.isMe();
        host = participant.isHost();
    }

    public SessionRoster getParticipant() {
        return participant;
    }

    public String getRosterId() {
        return rosterId;
    }

    public String getName() {
        return name;
    }

    public boolean isSelf() {
        return self;
    }

    public boolean isHost() {
        return host;
    }

    /** The name is drawn over the video only for others. */
    public boolean isNameVisible() {
        return !self;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    public void setVideoOn(boolean videoOn) {
        this.videoOn = videoOn;
    }

    /** Its video is on (it has a video track). */
    public boolean hasVideo() {
        return videoOn;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isTrackReady() {
        return trackReady;
    }

    public void setTrackReady(boolean trackReady) {
        this.trackReady = trackReady;
    }

    public boolean isSpotlight() {
        return spotlight;
    }

    public void setSpotlight(boolean spotlight) {
        this.spotlight = spotlight;
    }

    public VideoTrack.Dimension getSize() {
        return size;
    }

    public void setSize(int width, int height) {
        size = new VideoTrack.Dimension(width, height);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VideoRoster)) {
            return false;
        }
        VideoRoster other = (VideoRoster) o;
        return rosterId == null ? other.rosterId == null : rosterId.equals(other.rosterId);
    }

    @Override
    public int hashCode() {
        return rosterId == null ? 0 : rosterId.hashCode();
    }

    @Override
    public String toString() {
        return "VideoRoster{id=" + rosterId + ", name=" + name + ", self=" + self + ", videoOn=" + videoOn
                + ", blocked=" + blocked + ", ready=" + trackReady + "}";
    }
}
