/*
 * Presenter for the picker that, on attach, pushes MeetManager's current References straight to
 * the view. Init and destroy do nothing, and detach only drops the view.
 */
package app.location;

import com.belrazo.binder.ui.meet.MeetManager;

/**
 * The default implementation of the contact picker presenter.
 */
public class ContactPresenterImpl implements ContactPresenter {
    private ContactPickerView view;

    @Override
    public void init(Void args) {

    }

    @Override
    public void attachView(ContactPickerView view) {
        this.view = view;
        view.setListItems(MeetManager.getInstance().getReferences());
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void destroy() {

    }
}
