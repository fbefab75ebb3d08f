package app.actionitems;

import app.model2.BoardUser;
import app.model2.UserBinder;

/**
 * Callbacks for chat and action-item taps, plus refresh and cancel.
 */
public interface ChatActionListener {
    void onAction(BoardUser actionItem);

    void onChatAction(UserBinder chat, BoardUser task);

    void onRefresh();

    void onCancel();
}
