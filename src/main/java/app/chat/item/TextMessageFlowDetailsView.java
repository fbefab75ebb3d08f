package app.chat.item;

import app.mvp.BaseView;

/**
 * Callbacks the presenter makes into the details screen.
 */
public interface TextMessageFlowDetailsView extends BaseView {
    void invalidateMenu();

    void onUrlPreviewDeleted();

    void showDeleteUrlPreviewError();

}
