package api;

/**
 * The routing state of a live-chat request, by the server's routing status code.
 */
public enum LiveChatStatus {
    MEPLiveChatNew(10),
    MEPLiveChatInProgress(20),
    MEPLiveChatWaiting(30),
    MEPLiveChatClosed(40);

    private final int code;

    LiveChatStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
