/*
 * Shows the given user's presence on a MyProfileView through showPresenceInfo3. attachView
 * requests the presence once, and init registers a listener that forwards later updates for the
 * same user id. Both paths depend on the presence feature flag and on a non-null view.
 * onViewDestroy drops the view, and detach unregisters the listener. Between those two calls the
 * listener stays registered but does nothing, because view is null.
 */
package app.clientgroup;

import java.util.Collection;

import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.model2.ChatConfig;
import app.workspace.MepCoreManager;
import app.workspace.PresenceManager;
import app.res.FeatureConfig;

/**
 * The header of the my-profile screen (MyProfilePresenter's helper): the signed-in user's
 * presence dot, loaded when the view is attached and kept up to date while the presence feature
 * is on.
 */
public class UserHeaderPresenter {

    private final ChatConfig user;
    private final PresenceManager presenceManager = MepCoreManager.getInstance().getPresenceManager();
    private MyProfileView view;

    private final PresenceManager.PresenceListener presenceListener = new PresenceManager.PresenceListener() {
        @Override
        public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> presences) {
            if (view == null || user == null || presences == null) {
                return;
            }
            // A batch can hold entries for many users. Only entries whose userId equals this
            // user's are forwarded, one call each, in batch order.
            for (PresenceInteractor.PresenceData data : presences) {
                if (data != null && user.getUserId() != null && user.getUserId().equals(data.userId)) {
                    view.showPresenceInfo3(data);
                }
            }
        }
    };

    public UserHeaderPresenter(ChatConfig user) {
        this.user = user;
    }

    /** Follows presence changes until detach(). */
    public void init(Void unused) {
        if (FeatureConfig.isPresenceEnabled()) {
            presenceManager.addListener(presenceListener);
        }
    }

    public void attachView(MyProfileView view) {
        this.view = view;
        if (view == null || user == null || !FeatureConfig.isPresenceEnabled()) {
            return;
        }
        presenceManager.loadPresence(user, new ResultCallback<PresenceInteractor.PresenceData>() {
            @Override
            public void onSuccess(PresenceInteractor.PresenceData data) {
                // Checks the view again inside the callback, because onViewDestroy may have
                // cleared it before the load finished.
                if (UserHeaderPresenter.this.view != null && data != null) {
                    UserHeaderPresenter.this.view.showPresenceInfo3(data);
                }
            }
        });
    }

    public void onViewDestroy() {
        view = null;
    }

    /**
     * Removes the listener that init registers, after which presence updates no longer reach this
     * presenter.
     */
    public void detach() {
        presenceManager.removeListener(presenceListener);
    }
}
