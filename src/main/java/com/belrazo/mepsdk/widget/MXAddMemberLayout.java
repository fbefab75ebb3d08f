package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.google.android.material.chip.Chip;

import java.util.LinkedHashMap;
import java.util.Map;

import app.invite.ContactSelectionHost;
import contact.ContactInfo;

/**
 * The contacts picked so far, as a row of chips above the contact list: a selected contact is
 * added, an unselected one removed, and a chip's close icon removes it and marks it unselected.
 * The listener hears each change.
 */
public class MXAddMemberLayout extends HorizontalScrollView {

    /** The picked contacts changed. */
    public interface OnContactsListener {
        void onContactsChanged();
    }

    private final LinearLayout chips;
    private final Map<ContactInfo, Chip> chipsByContact = new LinkedHashMap<>();
    private OnContactsListener listener;
    private ContactSelectionHost contactListController;

    public MXAddMemberLayout(Context context) {
        this(context, null);
    }

    public MXAddMemberLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXAddMemberLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        chips = new LinearLayout(context);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        addView(chips, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setVisibility(View.GONE);
    }

    public void setOnContactsListener(OnContactsListener listener) {
        this.listener = listener;
    }

    /** The list the contacts were picked from. */
    public void setContactListController(ContactSelectionHost controller) {
        this.contactListController = controller;
    }

    /** Adds a selected contact's chip, or removes the chip of an unselected one. */
    public void addContact(ContactInfo contact) {
        if (contact == null) {
            return;
        }
        if (contact.isSelected()) {
            if (!chipsByContact.containsKey(contact)) {
                Chip chip = new Chip(getContext());
                chip.setText(contact.getDisplayName());
                chip.setCloseIconVisible(true);
                chip.setOnCloseIconClickListener(v -> removeContact(contact));
                chipsByContact.put(contact, chip);
                chips.addView(chip);
            }
        } else {
            Chip chip = chipsByContact.remove(contact);
            if (chip != null) {
                chips.removeView(chip);
            }
        }
        onChanged();
    }

    private void removeContact(ContactInfo contact) {
        Chip chip = chipsByContact.remove(contact);
        if (chip != null) {
            chips.removeView(chip);
        }
        contact.setSelected(false);
        onChanged();
    }

    private void onChanged() {
        setVisibility(chipsByContact.isEmpty() ? View.GONE : View.VISIBLE);
        if (listener != null) {
            listener.onContactsChanged();
        }
    }

    /** Drops every chip and the listeners. */
    public void cleanup() {
        chipsByContact.clear();
        chips.removeAllViews();
        listener = null;
        contactListController = null;
    }
}
