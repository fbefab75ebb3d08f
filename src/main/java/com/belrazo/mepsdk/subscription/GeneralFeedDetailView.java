/*
 * Callbacks the presenter makes on each attach to fill the detail screen; showDetail gets the
 * item's key/value list plus its description as HTML.
 */
package com.belrazo.mepsdk.subscription;

import java.util.List;

import app.actionitems.ShortcutItem;

/**
 * What GeneralFeedDetailPresenter shows on GeneralFeedDetailFragment for one feed item.
 */
public interface GeneralFeedDetailView {

    void showSize(long size);

    void showTitle(String title);

    void showDate(String date);

    void showSubtitle(String subtitle);

    void showDetail(List<ShortcutItem.KeyValue> metadata, String html);

    void showOwner(String user);

    void showIcon(String url);
}
