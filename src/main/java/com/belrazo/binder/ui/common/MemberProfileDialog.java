package com.belrazo.binder.ui.common;

import androidx.fragment.app.DialogFragment;

import app.model2.User;

/** A dialog showing one member of a binder; the screen under it closes it when that member leaves. */
public class MemberProfileDialog extends DialogFragment {
    private User user;

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
