/*
 * Presenter contract for the contact screen: reports invite and add-contact permissions, and
 * submits the chosen email or phone.
 */
package app.workflow;

import app.mvp.Presenter;

public interface ContactPresenter extends Presenter<ContactView, Object> {
    boolean isInviteEnabled();
    boolean canAddContact();
    void submitContact(boolean isEmail, String email, String phone);
}
