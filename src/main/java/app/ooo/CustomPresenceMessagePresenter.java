/*
 * Presenter contract for saving one custom presence status, title and message.
 */
package app.ooo;

import app.mvp.Presenter;

public interface CustomPresenceMessagePresenter extends Presenter<CustomPresenceMessageView, Void> {

    void saveCustomMessage(int status, String title, String message);
}
