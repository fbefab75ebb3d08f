package app.clientgroup;

import app.interactor.PresenceInteractor;
import app.mvp.BaseView;

/** A screen that shows the signed-in user's presence (the out-of-office editor's PresenceListView). */
public interface GroupListView extends BaseView {

    void onPresenceChanged(PresenceInteractor.PresenceData presenceData);
}
