package file.browser;

/**
 * Marks a view that shows the loading of a chat's content (chat, binder actions, share): the
 * presenters that load it look for views of this kind.
 */
public interface ChatLoadingView {
}
