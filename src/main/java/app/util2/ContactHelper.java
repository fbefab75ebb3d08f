package app.util2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.ContactsContract;

import java.util.List;

import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.Telephone;

/** Hands a contact card shared in a chat to the device's contacts app, to be saved there. */
public final class ContactHelper {

    private ContactHelper() {
    }

    /**
     * Opens the contacts app's new-contact screen filled with the card's name, first phone
     * number, first email and organization. Nothing happens for a null card or activity.
     */
    public static void saveContact(Activity activity, VCard vCard) {
        if (activity == null || vCard == null) {
            return;
        }
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        FormattedName name = vCard.getFormattedName();
        if (name != null) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name.getValue());
        }
        List<Telephone> phones = vCard.getTelephoneNumbers();
        if (!phones.isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phones.get(0).getText());
        }
        List<Email> emails = vCard.getEmails();
        if (!emails.isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, emails.get(0).getValue());
        }
        Organization organization = vCard.getOrganization();
        if (organization != null && !organization.getValues().isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, organization.getValues().get(0));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no contacts app on the device
        }
    }
}
