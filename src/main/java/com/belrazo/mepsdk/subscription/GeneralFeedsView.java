package com.belrazo.mepsdk.subscription;

import java.util.Collection;
import java.util.List;

import app.actionitems.ShortcutItem;
import app.model2.Feed;
import app.model2.UserBinder;

/**
 * What GeneralFeedsPresenter shows on GeneralFeedsFragment: the subscribed channels (one tab each)
 * and the items of their general feeds.
 */
public interface GeneralFeedsView {

    void onFeedsRemoved(List<Feed> feeds);

    void onBindersRemoved(Collection<UserBinder> binders);

    void onFeedsUpdated(List<ShortcutItem> feeds);

    void onFeedsLoaded(List<ShortcutItem> feeds);

    void onBinderListLoaded(List<UserBinder> binderList);

    void onBindersLoaded(Collection<UserBinder> binders);

    void onFeedsSet(List<ShortcutItem> feeds);
}
