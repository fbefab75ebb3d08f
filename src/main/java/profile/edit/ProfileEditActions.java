package profile.edit;

import app.model2.ChatConfig;
import app.mvp.Presenter;

/**
 * What the profile edit screen asks of its presenter: the profile shown, and saving it.
 */
public interface ProfileEditActions extends Presenter<ProfileEditView, Void> {

    ChatConfig getProfile();

    void saveProfile(String name, String title, String smallAvatar, String mediumAvatar, String largeAvatar);
}
