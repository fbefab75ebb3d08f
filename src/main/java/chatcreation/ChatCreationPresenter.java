package chatcreation;

import app.mvp.Presenter;

import contact.ContactInfo;

import java.util.List;

/**
 * Creates a group chat under the given name and invites the picked contacts into it.
 */
public interface ChatCreationPresenter extends Presenter<ChatCreationView, Void> {

    default void setData(Void data) {
        initialize(data);
    }

    void inviteMembers(String name, List<ContactInfo> contacts);
}
