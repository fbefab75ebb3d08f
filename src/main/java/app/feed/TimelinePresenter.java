/*
 * Presenter for a TimelineView, taking a binder id, resume events and file actions.
 */
package app.feed;

import app.mvp.Presenter;

public interface TimelinePresenter extends Presenter<TimelineView, String> {
    void onFileAction(String binderId, String itemId);

    void onResume();

    void setBinderId(String binderId);
}
