package app.location;

import app.mvp.Presenter;

/**
 * Presenter of the contact picker screen.
 */
public interface ContactPresenter extends Presenter<ContactPickerView, Void> {

}
