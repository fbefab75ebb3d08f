package com.belrazo.mepsdk.subscription;

import app.actionitems.ShortcutItem;
import app.mvp.Presenter;
import app.util2.DateFormatter;

/**
 * Presenter of GeneralFeedDetailFragment: shows the parts of one general feed item. The item may
 * be null, and then nothing is shown.
 */
public class GeneralFeedDetailPresenter implements Presenter<GeneralFeedDetailView, ShortcutItem> {

    private ShortcutItem item;

    @Override
    public void initialize(ShortcutItem data) {
        item = data;
    }

    /**
     * The owner is the name of the feed's poster (the item's reference id); the detail is the
     * item's key/value list followed by its description.
     */
    @Override
    public void attachView(GeneralFeedDetailView view) {
        if (view == null || item == null) {
            return;
        }
        view.showIcon(item.getImage());
        view.showTitle(item.getName());
        view.showSubtitle(item.getSubtitle());
        view.showOwner(item.getReferenceId());
        view.showDate(item.getTimestamp() > 0 ? DateFormatter.format(item.getTimestamp()) : null);
        view.showDetail(item.getItems(), item.getDescription());
    }

    @Override
    public void release() {
        item = null;
    }
}
