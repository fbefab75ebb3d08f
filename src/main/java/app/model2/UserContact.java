package app.model2;

/** A contact of the signed-in user (an entry of their contacts list): object = the user, id = the entry. */
public class UserContact extends BasicUser {

    public UserContact(String objectId, String id) {
        super(objectId, id);
    }
}
