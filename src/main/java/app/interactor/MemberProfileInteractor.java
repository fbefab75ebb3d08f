/*
 * Declares init with a client and a user, one callback-based fetch of a UserBinder list, and
 * release.
 */
package app.interactor;

import java.util.List;

import app.client.SdkClient;
import app.model2.User;
import app.model2.UserBinder;

public interface MemberProfileInteractor {
    void fetchSharedBinders3(ResultCallback<List<UserBinder>> resultCallback);

    void init(SdkClient client, User user);

    void release();
}
