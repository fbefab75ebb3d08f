package meet.share;

import java.util.List;

import app.mvp.BaseView;

import com.belrazo.meetsdk.ChatItem;

import file.browser.ChatLoadingView;

/**
 * Share screen view. The item callbacks receive only the changed batch of chat items, not the full
 * list.
 */
public interface ShareView extends BaseView, ChatLoadingView {

    void setListItems(List<ChatItem> items);

    void setShareEnabled(boolean enable);

    void onItemsUpdated(List<ChatItem> items);

    void onItemsRemoved(List<ChatItem> items);

    void onItemsAdded(List<ChatItem> items);
}
