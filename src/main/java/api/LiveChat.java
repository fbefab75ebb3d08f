package api;

/**
 * A live-chat (service) channel as the host app sees it: its name and whether it takes chats now.
 */
public interface LiveChat {
    String getName();

    LiveChatStatus getStatus();
}
