/*
 * The view gets presence from two paths. The first is a one-off loadPresence on attach and on each
 * refreshPresence. The second is a listener on the shared PresenceManager, whose updates can cover
 * many users and are filtered down to this profile's user id. The listening flag makes sure the
 * listener is added only once, however often attachView runs. detachView only clears the view, so
 * the listener stays registered and ignores updates until a view is attached again or release
 * removes it.
 */
package clientgroup;

import java.util.Collection;

import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.model2.User;
import app.res.FeatureConfig;
import app.workspace.MepCoreManager;
import app.workspace.PresenceManager;

/**
 * The presence on someone's profile (UserProfileFragment): loaded when the screen attaches and on
 * each refreshPresence, and followed while the screen lives. cleanup stops following.
 */
public class ProfilePresenterImpl implements ProfilePresenter<ProfileScreen> {

    private final User user;
    private final PresenceManager presenceManager = MepCoreManager.getInstance().getPresenceManager();
    private ProfileScreen view;
    private boolean listening;

    private final PresenceManager.PresenceListener presenceListener = new PresenceManager.PresenceListener() {
        @Override
        public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presences) {
            // Updates that arrive while no view is attached are dropped.
            if (view == null || user == null || presences == null) {
                return;
            }
            for (PresenceInteractor.PresenceData data : presences) {
                // Each matching entry goes to the view in turn, so with several entries for this
                // user the last one shown wins.
                if (data != null && user.getUserId() != null && user.getUserId().equals(data.userId)) {
                    view.showPresenceInfo(data);
                }
            }
        }
    };

    public ProfilePresenterImpl(User user) {
        this.user = user;
    }

    @Override
    public void attachView(ProfileScreen view) {
        this.view = view;
        // If presence is off at attach time, no listener is added; a later attach with presence on
        // adds it then.
        if (FeatureConfig.isPresenceEnabled() && !listening) {
            presenceManager.addListener(presenceListener);
            listening = true;
        }
        refreshPresence();
    }

    @Override
    public void refreshPresence() {
        if (view == null || user == null || !FeatureConfig.isPresenceEnabled()) {
            return;
        }
        presenceManager.loadPresence(user, new ResultCallback<PresenceInteractor.PresenceData>() {
            @Override
            public void onSuccess(PresenceInteractor.PresenceData data) {
                // The view may have been detached before the load returned, so it is checked again
                // here.
                if (view != null) {
                    view.showPresenceInfo(data);
                }
            }
        });
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void release() {
        view = null;
        if (listening) {
            presenceManager.removeListener(presenceListener);
            // Resetting the flag lets a later attachView register the listener again.
            listening = false;
        }
    }
}
