/*
 * Presenter for the files page, initialised with a UserBinder.
 */
package app.binder.feed;

import app.mvp.Presenter;
import app.model2.UserBinder;

import app.model2.Binder2;

public interface ServiceRequestPresenter extends Presenter<ServiceRequestView, UserBinder> {
}
