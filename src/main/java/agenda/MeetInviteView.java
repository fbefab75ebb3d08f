package agenda;

import java.util.List;

import app.model2.User;

import contact.ContactInfo;

import app.mvp.BaseView;

/**
 * Presenter callbacks may arrive after detach, so every call is null-checked.
 */
public interface MeetInviteView extends BaseView {
    void showMembers(List<ContactInfo<?>> items);

    void onInviteSent();

    void clearView();

    void onUserMeetReady(User user);

    void showMeetLimitError();

    void showLoading();

    void showStartingLoading();

    /** A plain progress, with no message (as showProgress by default). */
    default void showLoading2() {
        showProgress();
    }

    /** A message for the user, shown as a toast (as showError by default). */
    default void showToast(String info) {
        showError(info);
    }
}
