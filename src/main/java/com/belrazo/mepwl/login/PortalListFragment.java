/*
 * Shows one button per portal from its arguments and, on a tap, opens the password sign-in page
 * for the chosen portal. newInstance stores the LoginData and the portal list in a copy of the
 * given arguments. open reads the LoginData back and turns it into plain domain, email and phone
 * entries.
 */
package com.belrazo.mepwl.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.R;

import java.util.ArrayList;

import app.org.OrgItem;

/**
 * The portals an account belongs to; the user picks the one to sign in to.
 */
public class PortalListFragment extends LoginFlowFragment {
    private static final String ARG_LOGIN_DATA = "login_data";
    private static final String ARG_PORTALS = "portal_list";

    public static PortalListFragment newInstance(LoginData data, ArrayList<OrgItem> portals, Bundle args) {
        PortalListFragment f = new PortalListFragment();
        // Copied so the two puts below do not change the caller's bundle.
        Bundle b = args != null ? new Bundle(args) : new Bundle();
        b.putParcelable(ARG_LOGIN_DATA, data);
        b.putParcelableArrayList(ARG_PORTALS, portals);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LoginForm form = new LoginForm(inflater.getContext());
        form.title(R.string.Company);
        ArrayList<OrgItem> portals = requireArguments().getParcelableArrayList(ARG_PORTALS);
        if (portals != null) {
            for (OrgItem item : portals) {
                // View ids are generated because the number of portals is not fixed; the label
                // given here is replaced right after by the portal's name, or by its domain when
                // the name is empty.
                Button b = form.button(View.generateViewId(), R.string.Company, v -> open(item));
                b.setText(TextUtils.isEmpty(item.getName()) ? item.getDomain() : item.getName());
            }
        }
        return form.root;
    }

    private void open(OrgItem item) {
        Bundle args = argsCopy();
        LoginData data = args.getParcelable(ARG_LOGIN_DATA);
        // Both entries are removed from the copy so they are not carried on to the next page.
        args.remove(ARG_LOGIN_DATA);
        args.remove(ARG_PORTALS);
        args.putString("domain", item.getDomain());
        if (data != null) {
            args.putString("email", data.getEmail());
            // One of the two is null when the account was the other kind, and its key is then set
            // to null.
            args.putString("phone", data.getPhoneNumber());
        }
        if (host() != null) {
            host().showAccountLoginFragment(args, getPageTag());
        }
    }
}
