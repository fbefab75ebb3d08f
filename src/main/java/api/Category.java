package api;

/**
 * The category (folder of chats) a chat is filed under, as the client API hands it out.
 */
public interface Category {
}
