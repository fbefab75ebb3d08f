package app.interactor;

import java.util.List;

import app.model2.Board;
import app.model2.Feed;
import app.model2.FlowItem;

/**
 * Watches the feeds (comments) of one file: the listener hears which were added, changed or
 * removed. One file at a time; close() stops it.
 */
public interface ElementSubscriber {

    interface ElementListener {
        void onElementsAdded(List<Feed> elements);

        void onElementsRemoved(List<Feed> elements);

        void onElementsChanged(List<Feed> elements);
    }

    /** The file to watch, in binder (null: the file's own board). Nothing is fetched until refresh. */
    void subscribe(FlowItem file, Board binder, ElementListener listener);

    /** Fetches the file's feeds and keeps watching them; the first answer reports them all as added. */
    void refresh(ResultCallback<List<Feed>> callback);

    void close();
}
