package app.invite;

import app.workflow.SearchResultHandler;

import contact.ContactInfo;

import contacts.MemberHolder;

/**
 * The invite contact picker as its host and its list see it: selection, typed-in phone numbers
 * and emails, and the progress shown while a search runs.
 */
public interface InviteContactsView extends ContactSelectionHost, SearchResultHandler {

    void setProgressVisible(boolean visible);

    void onContactSelected(MemberHolder member, boolean selected);

    boolean validateSelection(MemberHolder member);

    void onItemRestored(MemberHolder member);

    void onItemRemoved(ContactInfo item);

    void addPhoneContact(String phoneNum);

    void addEmailContact(String email);

    int getAdapterLayoutId();
}
