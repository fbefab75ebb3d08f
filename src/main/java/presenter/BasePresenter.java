package presenter;

import java.util.List;

/**
 * Told of changes to a list (ChannelRepo's channels): items created, updated, deleted. Listeners
 * override these under the names they use (added or appended; set; refreshed), each reached from
 * the name ChannelRepo calls.
 */
public interface BasePresenter<T> {

    default void onItemsCreated(List<T> items) {
        onItemsAdded(items);
    }

    default void onItemsAdded(List<T> items) {
        onFoldersAppended(items);
    }

    default void onFoldersAppended(List<T> items) {
    }

    default void onItemsUpdated(List<T> items) {
        onFoldersSet(items);
    }

    default void onFoldersSet(List<T> items) {
    }

    default void onItemsDeleted(List<T> items) {
        onItemsRefreshed(items);
    }

    default void onItemsRefreshed(List<T> items) {
        onFoldersRefreshed(items);
    }

    default void onFoldersRefreshed(List<T> items) {
    }
}
