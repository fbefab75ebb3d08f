/*
 * Callbacks the presenter uses to refresh the menu and report URL-preview removal results.
 */
package app.chat.item;

import app.actionobject.FlowDetailsView;

public interface TextMessageFlowDetailsView extends FlowDetailsView {
    void invalidateMenu();

    void onUrlPreviewDeleted();

    void showDeleteUrlPreviewError();

}
