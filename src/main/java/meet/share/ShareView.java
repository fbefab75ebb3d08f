/*
 * View contract for the meeting chat and share panel: set the full list, add, remove or update
 * items, toggle sharing, and show a share URL or error.
 */
package meet.share;

import java.util.List;

import app.mvp.BaseView;

import com.belrazo.meetsdk.SessionItem;

import file.browser.ChatLoadingView;

public interface ShareView extends BaseView, ChatLoadingView {

    void setListItems(List<SessionItem> items);

    void setShareEnabled(boolean enable);

    void onItemsUpdated(List<SessionItem> items);

    void onItemsRemoved(List<SessionItem> items);

    void onItemsAdded(List<SessionItem> items);

    /** The shared file's url is ready to show. */
    void showShareUrl(String url, String name, app.model2.Document2 pageFile);

    void showShareError(int errorCode, String message);
}
