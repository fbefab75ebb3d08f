/*
 * Abstract base that stores a name and owning ContactType for items receiving GroupStore user
 * callbacks.
 */
package contacts;

import app.workspace.GroupStore;

public abstract class TeamItemBase implements GroupStore.UsersCallback {
    String name;
    ContactType owner;

    public TeamItemBase(String name, ContactType owner) {
        this.name = name;
        this.owner = owner;
    }

}
