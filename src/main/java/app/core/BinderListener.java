package app.core;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;

import app.model2.BinderPage;

/**
 * Image cache keys of board items: a page's thumbnail is loaded again once the page changes.
 */
public class BinderListener {

    public static Key getSignature(BinderPage page) {
        return new ObjectKey(page.getObjectId() + "/" + page.getId() + "/" + page.getUpdatedTime());
    }
}
