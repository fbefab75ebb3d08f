/*
 * Receives batches of template entities that a chat list presenter reports as added, updated,
 * removed or refreshed.
 */
package app.actionitems;

import app.mvp.BaseView;

import java.util.List;

import app.model2.TemplateEntity;

public interface ChatListView extends BaseView {

    void onItemsAdded(List<TemplateEntity> list);
    void onItemsUpdated(List<TemplateEntity> list);
    void onItemsRemoved(List<TemplateEntity> list);
    void onItemsRefreshed(List<TemplateEntity> list);

}
