/*
 * Contract for account resources. getResourceByName, getResourceById and getAllResources return
 * their answer directly. Creating, deleting, renaming, pinning, adding and updating resources
 * report their outcome later through a ResultCallback, with Void where nothing but success or
 * failure comes back.
 */
package app.interactor;

import java.util.List;

import app.model2.AccountEntity;
import app.model2.Meet;
import app.model2.UserBinder;

public interface ResourceInteractor {
    AccountEntity getResourceByName(String name);

    List<AccountEntity> getAllResources();

    AccountEntity getResourceById(String id);

    void createResourceWithParent(String resourceName, String parentId, ResultCallback<AccountEntity> callback);

    void createResourceOfType(AccountEntity.AccountInfo info, ResultCallback<AccountEntity> callback);

    void deleteResource(AccountEntity resource, ResultCallback<Void> callback);

    void createResource(String resourceName, String type, ResultCallback<AccountEntity> callback);

    void createFolder(String resourceName, String parentId, String type, String path, ResultCallback<AccountEntity> callback);

    void addResource(String accountId, Meet meet, int status, ResultCallback<Void> callback);

    void updateResource(String accountId, UserBinder meet, int status, ResultCallback<Void> callback);

    void renameResource(String resourceName, String newResourceName, ResultCallback<AccountEntity> callback);

    void setResourcePinned(AccountEntity accountEntry, boolean selected, ResultCallback<Void> callback);
}
