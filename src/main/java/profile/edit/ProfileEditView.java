package profile.edit;

import app.model2.ChatConfig;
import app.mvp.BaseView;

/**
 * The profile edit screen as its presenter drives it.
 */
public interface ProfileEditView extends BaseView {

    void showProfile(ChatConfig profile);

    void onSaveDone();

    void showError(int errorCode);
}
