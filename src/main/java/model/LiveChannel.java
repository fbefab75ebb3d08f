package model;

/**
 * A live-chat channel a host app opens (MepClientInternal.openLiveChat): its routing channel, and
 * the id of its chat board once known.
 */
public class LiveChannel {
    private final long channelId;
    private final String boardId;

    public LiveChannel(long channelId, String boardId) {
        this.channelId = channelId;
        this.boardId = boardId;
    }

    public long getChannelId() {
        return channelId;
    }

    public String getBoardId() {
        return boardId;
    }
}
