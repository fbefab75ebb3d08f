/*
 * Loads the editable profile from the MyProfileInteractorImpl singleton at construction and saves
 * changes through it. saveProfile sends up to two requests, one for the profile fields and one for
 * the picture, and counts them in pendingCount. Each completion lowers the count, and onSaveDone
 * runs when it reaches zero. Each save gets a new generation number, so completions from an
 * earlier save are dropped, while errors reach the view whatever their generation.
 */
package profile.edit;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model2.ChatConfig;

import app.util2.DisplayNameUtils;

import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

public final class ProfileEditPresenter implements ProfileEditActions {
    private static final String TAG = "t";
    private final ChatConfig profile;
    private final MyProfileInteractor repository;
    private ProfileEditView view;
    /**
     * Number of requests still outstanding for the current save; it is reset and recounted at the
     * start of each saveProfile.
     */
    private int pendingCount = 0;
    /**
     * Identifies the latest save, so completions from an earlier save are not counted.
     */
    private int saveGeneration = 0;
    /**
     * Shared completion logic. When both requests are sent, pendingCount goes 2, 1, 0, and only
     * the second completion hides progress and reports done. An error reports at once.
     */
    private final ResultCallback<Void> saveCallback = new ResultCallback<Void>() {
        @Override
        public void onCompleted(Void aVoid) {
            pendingCount--;
            if (pendingCount <= 0 && view != null) {
                view.hideProgress();
                view.onSaveDone();
            }
        }

        @Override
        public void onError(int i, String str) {
            Log.e(TAG, "save failed, code={}, msg={}", Integer.valueOf(i), str);
            if (view != null) {
                view.hideProgress();
                view.showError(i);
            }
        }
    };

    /**
     * Wraps saveCallback with the generation captured when the request was sent. onCompleted is
     * forwarded only if no newer save has started, while onError is always forwarded.
     */
    private ResultCallback<Void> callbackFor(final int generation) {
        return new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (generation == saveGeneration) {
                    saveCallback.onCompleted(aVoid);
                }
            }

            @Override
            public void onError(int i, String str) {
                saveCallback.onError(i, str);
            }
        };
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void release() {
        this.view = null;
    }

    /**
     * The view is filled at once, so its widgets must be bound before it attaches.
     */
    @Override
    public void attachView(ProfileEditView profileEditView) {
        this.view = profileEditView;
        profileEditView.showProfile(this.profile);
    }

    public ProfileEditPresenter() {
        MyProfileInteractor myProfileInteractorInstance = MyProfileInteractorImpl.getInstance();
        this.repository = myProfileInteractorInstance;
        this.profile = myProfileInteractorInstance.getOrganization();
    }

    @Override
    public ChatConfig getProfile() {
        return this.profile;
    }

    /**
     * Unchanged fields are sent as null, and first and last names are parsed only when the name
     * differs. If neither the fields nor the avatar changed, onSaveDone is called directly without
     * any request. The title must be non-null because equals is called on it.
     */
    @Override
    public void saveProfile(String name, String title, String smallAvatar, String mediumAvatar, String largeAvatar) {
        this.pendingCount = 0;
        // The counter is raised before any request is sent, so this save's callbacks capture the
        // new number.
        final int generation = ++this.saveGeneration;
        String newName = name;
        String firstName;
        String lastName;
        boolean profileChanged;
        if (name != null && !name.equals(this.profile.getName())) {
            firstName = DisplayNameUtils.parseFirstName(name);
            lastName = DisplayNameUtils.parseLastName(name);
            profileChanged = true;
        } else {
            newName = null;
            firstName = null;
            lastName = null;
            profileChanged = false;
        }
        String newTitle = title;
        if (title.equals(this.profile.getTitle())) {
            newTitle = null;
        } else {
            profileChanged = true;
        }
        boolean avatarChanged = !TextUtils.isEmpty(smallAvatar) || !TextUtils.isEmpty(mediumAvatar) || !TextUtils.isEmpty(largeAvatar);
        if (profileChanged) {
            this.pendingCount++;
        }
        if (avatarChanged) {
            this.pendingCount++;
        }
        if (this.pendingCount == 0) {
            this.view.onSaveDone();
            return;
        }
        if (profileChanged) {
            this.repository.updateProfile(newName, firstName, lastName, newTitle, null, null, callbackFor(generation));
        }
        if (avatarChanged) {
            this.repository.updateProfilePicture(smallAvatar, mediumAvatar, largeAvatar, callbackFor(generation));
        }
    }
}
