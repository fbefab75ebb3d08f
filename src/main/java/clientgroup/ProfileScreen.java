package clientgroup;

import app.interactor.PresenceInteractor;

/** Someone's profile screen (UserProfileFragment), as ProfilePresenterImpl feeds it: their presence. */
public interface ProfileScreen {

    void showPresenceInfo(PresenceInteractor.PresenceData data);
}
