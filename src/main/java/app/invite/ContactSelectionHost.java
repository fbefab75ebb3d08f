package app.invite;

import contact.ContactInfo;

import contacts.MemberHolder;

import java.util.List;

/**
 * A contact list that another screen hosts: the host listens to its selection and reads back
 * what is selected.
 */
public interface ContactSelectionHost {

    interface Listener {
        /** False keeps the list on its page (no going back, no next step). */
        boolean allowsBackNavigation();

        /** False refuses the member the user tried to select. */
        boolean onMemberAction(MemberHolder holder);

        /** A contact was selected or unselected; null when the selection was cleared. */
        void onContactSelected(ContactInfo contact);

        void onSearchVisibilityChanged(boolean visible);

        default boolean canGoBack() {
            return allowsBackNavigation();
        }

        default boolean validateSelection(MemberHolder holder) {
            return onMemberAction(holder);
        }

        default void onItemChanged(ContactInfo contact) {
            onContactSelected(contact);
        }

        /** Only hosts that show a next button act on this. */
        default void setNextButtonEnabled(boolean enabled) {
        }
    }

    void setListener(Listener listener);

    List<ContactInfo> getSelectedItems();
}
