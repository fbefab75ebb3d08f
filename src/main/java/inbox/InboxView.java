package inbox;

import java.util.List;

import app.model2.BinderInfo;

/** The list of InboxEntryPresenter: the pending conversations, and the chat a tapped one opened. */
public interface InboxView {

    void showConversations(List<BinderInfo> conversations);

    void showPeer(String boardId);

    /** Opening the tapped conversation failed. */
    void showError(String message);
}
