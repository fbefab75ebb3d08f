package invite;

import app.mvp.Presenter;

/**
 * Presenter of the invite screen; the screen reports its loading state and errors through
 * InviteView.
 */
public interface InvitePresenter extends Presenter<InviteView, Void> {
}
