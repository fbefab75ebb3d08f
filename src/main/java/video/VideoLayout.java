package video;

/**
 * How the videos are laid out next to a shared screen: the layout type the meeting sets
 * (MeetManager.setLayout).
 */
public class VideoLayout {
    private final int type;

    public VideoLayout(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
