package app.location;

import app.base.Presenter;

/**
 * Presenter of the contact picker screen.
 */
public interface ContactPresenter extends Presenter<ContactPickerView, Void> {

}
