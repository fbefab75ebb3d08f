/*
 * Shows the support screen and sends the logs by email. The factory stores the tip-off flag in the
 * arguments, onCreate reads it back, and isTipOffEnabled exposes it. onViewCreated wires the
 * toolbar's navigation to finish the activity and the contact button to LogExporter. LogExporter
 * gets the subject string, an empty body and the organization's support address, or null when none
 * is set.
 */
package com.belrazo.mepsdk.support;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.res.LayoutRes;
import app.res.R;
import app.res.ViewIds2;
import app.util2.LogExporter;
import app.workspace.MepCoreManager;

import base.BaseFragment;

/**
 * The content of SupportActivity: a back button and a contact-support button. Contacting support
 * sends feedback by email to the organization's support address, with the app's logs attached.
 */
public class ContactSupportFragment extends BaseFragment {

    /**
     * Argument key for the tip-off flag.
     */
    private static final String ARG_TIP_OFF_ENABLED = "tip_off_enabled";

    private boolean tipOffEnabled;

    public static ContactSupportFragment newInstance(boolean tipOffEnabled) {
        ContactSupportFragment fragment = new ContactSupportFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_TIP_OFF_ENABLED, tipOffEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments or a missing key leave the flag false.
        tipOffEnabled = args != null && args.getBoolean(ARG_TIP_OFF_ENABLED, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_support, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
        // Toolbar navigation finishes the hosting activity instead of popping a back stack.
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        view.findViewById(ViewIds2.btn_contact_support).setOnClickListener(this::onContactClicked);
    }

    public boolean isTipOffEnabled() {
        return tipOffEnabled;
    }

    private void onBackClicked(View v) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Without a support address the logs still go to the chooser, with no recipient set.
     */
    private void onContactClicked(View v) {
        FragmentActivity activity = getActivity();
        // A click after the fragment has left its activity is ignored.
        if (activity == null) {
            return;
        }
        // The address is read at click time, so a change to the group's settings applies on the
        // next tap.
        String email = MepCoreManager.getInstance().getGroupManager().getGroup().getSupportEmail();
        LogExporter.emailLogs(activity, getString(R.string.more_contact_support_subject), "",
                TextUtils.isEmpty(email) ? null : email);
    }
}
