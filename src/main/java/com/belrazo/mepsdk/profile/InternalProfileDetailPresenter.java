/*
 * Loads the user's profile into a ProfileView and keeps it current. initialize subscribes to
 * organization changes, which re-push the current organization through onProfileLoaded. attachView
 * pushes the current organization and, when binder is enabled, fetches presence and subscribes to
 * presence changes. It then sends the teams that are neither ACD nor SR teams. The view is null
 * outside attach and detach, and every callback checks it. release removes both listeners.
 */
package com.belrazo.mepsdk.profile;

import clientgroup.ProfilePresenter;
import clientgroup.ProfileView;

import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.model2.ChatConfig;
import app.model2.UserTeam;
import app.res.FeatureConfig;
import app.workspace.MepCoreManager;
import app.workspace.PresenceManager;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

final class InternalProfileDetailPresenter implements ProfilePresenter<ProfileView> {

    private final MyProfileInteractor sessionManager = MyProfileInteractorImpl.getInstance();
    /**
     * Ignores the event's contents and re-reads the organization, so the view always gets the
     * latest config.
     */
    private final MyProfileInteractor.EmptyMyProfileListener sessionListener = new MyProfileInteractor.EmptyMyProfileListener() {
        @Override
        public void onUserOrgUpdated() {
            if (view != null) {
                final ChatConfig chatConfig = sessionManager.getOrganization();
                view.onProfileLoaded(chatConfig);
            }
        }
    };
    private final PresenceManager profileManager = MepCoreManager.getInstance().getPresenceManager();
    private final PresenceManager.PresenceListener profileListener = new PresenceManager.PresenceListener() {

        @Override
        public void onPresenceChanged(PresenceInteractor.PresenceData data) {
            if (view != null) {
                view.onStatusProfileChanged(data, sessionManager.getOrganization());
            }
        }
    };

    /**
     * Null before attachView and after detachView.
     */
    private ProfileView view;

    @Override
    public void release() {
        sessionManager.removeProfileListener(sessionListener);
        profileManager.removeListener(profileListener);
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void initialize(Void unused) {
        sessionManager.addProfileListener(sessionListener);
    }

    @Override
    public void attachView(ProfileView attachedView) {
        this.view = attachedView;
        final ChatConfig chatConfig = sessionManager.getOrganization();
        if (view != null) {
            view.onProfileLoaded(chatConfig);
        }

        if (FeatureConfig.isBinderEnabled()) {
            // The fetch result is paired with the config captured at attach time. Later pushes
            // from profileListener re-read the organization instead.
            profileManager.fetchPresence(chatConfig, new ResultCallback<PresenceInteractor.PresenceData>() {
                @Override
                public void onSuccess(PresenceInteractor.PresenceData data) {
                    if (view != null) {
                        view.onStatusProfileChanged(data, chatConfig);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("MyInternalProfileDetailPresenter", "query errorCode={},message={}", errorCode, errorMsg);
                }
            });
            profileManager.addListener(profileListener);
        }

        List<UserTeam> teams = MyProfileInteractorImpl.getInstance().getOrganization().getTeams();
        if (view != null) {
            List<UserTeam> internalTeams = new ArrayList<>();
            for (UserTeam team : teams) {
                // Keeps only teams that are not ACD typed, ACD teams or SR teams. The filtered
                // list is sent even when empty.
                if (!team.isAcdType() && !team.isAcdTeam() && !team.isSrTeam()) {
                    internalTeams.add(team);
                }
            }
            view.showTeams(internalTeams);
        }
    }
}
