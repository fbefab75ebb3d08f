/*
 * A User subtype with no added state, built empty or from a context and id.
 */
package app.model2;

public class BasicUser extends User {
    public BasicUser() {
    }

    public BasicUser(String context, String id) {
        super(context, id);
    }
}
