package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Feed;

/**
 * The ids of a feed (activity) of a binder.
 */
@Parcel
public class BinderFeedVO extends EntityVO {

    public static final String NAME = "BinderFeedVO";

    /** A Feed that holds only the two ids. */
    public Feed toBinderFeed() {
        Feed o = new Feed();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }
}
