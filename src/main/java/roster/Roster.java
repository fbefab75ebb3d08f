package roster;

import com.belrazo.meetsdk.VideoTrack;

/**
 * A participant as the meeting's video views show one: name, self/host marks, whether the name is
 * drawn, whether it is the active (large) video, and its video size (null until known).
 */
public interface Roster {
    String getName();

    boolean isSelf();

    boolean isHost();

    boolean isNameVisible();

    void setActive(boolean active);

    VideoTrack.Dimension getSize();
}
