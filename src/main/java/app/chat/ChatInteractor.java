package app.chat;

import app.content.FileContent;

/**
 * Checks content (its size, type, the plan's limits) before it is sent to a chat.
 */
public interface ChatInteractor {
    void checkPermissions(FileContent content, CheckCallback callback);
}
