/*
 * Declares what a contact picker exposes to its host: search state reports, enabling items, search
 * text and the current contact list.
 */
package contacts2;

import java.util.List;

import contact.ContactInfo;

public interface ContactPickerHost {

    public interface SearchListener {
        void onSearchActiveChanged(boolean active);
    }

    void setSearchListener(ContactPickerHost.SearchListener listener);
    void setItemsEnabled(boolean enabled);
    String getSearchText();
    List<ContactInfo> getContacts();
}
