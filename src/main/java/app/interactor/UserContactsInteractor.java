package app.interactor;

import app.client.SdkClient;
import app.model2.BasicUser;
import app.model2.User;

/**
 * Contract for user contact search and management.
 */
public interface UserContactsInteractor {

    /**
     * The implementation keeps both references for later calls, so this must run before
     * addContact.
     */
    void init(SdkClient client, ContactsCallback contactCallback);

    /** Add a contact with the given user-id. */
    void addContact(String userId, Callback<BasicUser> callback);

    /**
     * Returns null when nothing matches, including for an empty or null input.
     */
    User findContactByPhone(String phone);

    User findContactByUserId(String userId);

    interface ContactsCallback {

    }

    void release();

}
