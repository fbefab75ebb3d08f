package flowdetails;

import app.actionobject.FlowDetailsView;
import app.model2.Document2;
import com.belrazo.binder.ui.chat.ChatActionCallback;

/**
 * The view of a chat-style flow details page (BaseChatPresenter): the flow page, which also hears
 * of its files' share links.
 */
public interface SelectionListener extends FlowDetailsView, ChatActionCallback {

    /** The public link of a file of the flow is ready to share. */
    void showShareUrl(String url, String name, Document2 file);

    /** The public link of a file could not be made. */
    void showShareUrlError(int errorCode, String message);
}
