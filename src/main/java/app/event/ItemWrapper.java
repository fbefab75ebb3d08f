package app.event;

import app.model2.UserBinder;

/**
 * Holds one binder that is fixed at construction; there is no setter.
 */
public class ItemWrapper {
    private UserBinder item;

    public ItemWrapper(UserBinder item) {
        this.item = item;
    }

    public UserBinder getItem() {
        return item;
    }
}
