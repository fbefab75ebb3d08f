package app.actionitems;

import app.mvp.Presenter;

/**
 * Presenter for the chat list screen; it takes no initial data.
 */
public interface ChatListPresenter extends Presenter<ChatListView, Void> {

    /** The screen stops: the presenter lets go of its sources (the pair of start). */
    void stop();

}
