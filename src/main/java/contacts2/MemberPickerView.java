/*
 * Declares the views and callbacks of a member picker: loading, empty and status display, plus
 * listener events for creating items, picking or removing contacts, and collapsing.
 */
package contacts2;

import android.view.View;

import contact.ContactInfo;

public interface MemberPickerView {
    public interface MemberPickerListener {
        void onCreateProjectClick(View view);
        void onCreateSocialClick(View view);
        void onContactSelected(ContactInfo contact);
        default void onContactRemoved(ContactInfo contact) {
        }
        void collapseActionView();
    }
    void setLoading(boolean loading);
    void setEmptyVisible(boolean visible);
    void setStatusText(String text);
}
