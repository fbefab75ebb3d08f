/*
 * Wraps model objects taken from a UserBinder into API-facing types, returning null when the
 * wrapped object is absent.
 */
package app.core;

import api.Category;
import peer.Peer;
import app.chat.CategoryImpl;
import app.model2.BoardUser;
import app.model2.UserBinder;

public class ModelConverter {

    public static Category adaptContact(UserBinder user) {
        app.model2.Category b = user.getCategory();
        if(b == null)
            return null;

        return new CategoryImpl(b);
    }

    public static Peer adaptIdentity(UserBinder user) {
        // Only a null user yields null; the board and its owner are read without checks.
        app.model2.User bu = user.getBoard().getOwner().getUser();
        if(bu == null)
            return null;
        else
            return new UserModel(bu);
    }
}
