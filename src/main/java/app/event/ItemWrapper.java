/*
 * Holds one Binder2 given at construction and returns it unchanged.
 */
package app.event;

import app.model2.Binder2;

public class ItemWrapper {
    private Binder2 item;

    public ItemWrapper(Binder2 item) {
        this.item = item;
    }

    public Binder2 getItem() {
        return item;
    }
}
