package users;

import app.interactor.MyProfileInteractorImpl;
import app.model2.User;

/** The signed-in user, as the viewer reads it. */
public class UserRepository {

    public User getCurrentUser() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser();
    }
}
