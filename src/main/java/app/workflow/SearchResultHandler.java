/*
 * Lets one listener receive search results: the matched contacts, other items, the search id and
 * extras.
 */
package app.workflow;

import android.os.Bundle;

import java.util.List;

import contact.ContactInfo;

public interface SearchResultHandler {
    interface ResultListener {
        void onResult(List<ContactInfo> contactList, List<Object> items,
                      int searchId, Bundle extras);
    }

    void setResultListener(ResultListener resultListener);
}
