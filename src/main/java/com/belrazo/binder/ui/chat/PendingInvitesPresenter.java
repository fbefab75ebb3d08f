package com.belrazo.binder.ui.chat;

import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

import app.model2.Board;
import app.model2.Feed;

import app.mvp.Presenter;

/**
 * The Presenter in MVP to execute business logic from the Interactor layer and receive callback from Interactor layer
 * to sync data
 */

public interface PendingInvitesPresenter extends Presenter<PendingInvitesView, UserBinderVO> {

    /**
     * Each call acts on one feed. The *All variants receive the list the view has already
     * selected.
     */
    void approveInviteRequest(Feed feed);

    void denyInviteRequest(Feed feed);

    void approveAllRequests(List<Feed> list);

    void denyAllRequests(List<Feed> list);

    /**
     * A Board holding only the binder id from initialize; null before initialize runs.
     */
    Board getBinder();
}
