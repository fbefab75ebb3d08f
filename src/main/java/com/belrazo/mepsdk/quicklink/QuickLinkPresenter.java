package com.belrazo.mepsdk.quicklink;

import app.mvp.Presenter;

import app.model2.Folder;
import app.model2.UserBinder;

/**
 * The contract for QuickLinkPresenter.
 */

public interface QuickLinkPresenter extends Presenter<QuickLinkView, String> {
    void updatePinStatus(String workspaceId, String itemId, boolean isPinned, String type);

    void createQuickLink(UserBinder binder, final Folder folder, String name, String description, long size,
                                long timestamp, String localFilePath, String thumbnail);

    void deleteQuickLink(String itemId);

    /** The chat (binder) the links are pinned in and clipped to. */
    void setBinderId(String binderId);
}
