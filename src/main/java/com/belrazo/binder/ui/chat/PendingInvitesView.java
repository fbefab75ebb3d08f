package com.belrazo.binder.ui.chat;

import app.mvp.BaseView;

import java.util.List;

import app.model2.Feed;

/**
 * The view in MVP which only to sync data from presenter and show it as current viewmodel state
 */

public interface PendingInvitesView extends BaseView {

    /**
     * The fragment keeps only pending feeds from this list, while replaceListItems shows its list
     * unfiltered.
     */
    void setListItems(List<Feed> list);

    void refreshListItems(List<Feed> list);

    void replaceListItems(List<Feed> list);

    void close();
}
