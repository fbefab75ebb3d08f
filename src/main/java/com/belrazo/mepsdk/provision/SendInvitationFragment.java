/*
 * Builds the invitation form in code and shares the activity-scoped UserProvisionViewModel, so the
 * activity reads what the fields write. After every change, each field's watcher pushes its
 * trimmed text into the view model. Email and phone edits also reset the view model's checked
 * state for that value. The phone text is parsed with libphonenumber, and success or failure sets
 * the use-phone flag. On creation, a passed search text is routed into the field it resembles.
 */
package com.belrazo.mepsdk.provision;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.belrazo.mepwl.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * The invitation form of SendInvitationActivity: the invitee's name, email, phone number and (for
 * an internal user) title, written into the activity's UserProvisionViewModel as they are typed.
 * The activity's menu sends the invitation. The text searched before ("search_text") fills the
 * email, the phone or the name, whichever it looks like.
 */
public class SendInvitationFragment extends Fragment {
    private static final String ARG_NEW_CLIENT = "is_new_client";
    private static final String ARG_INTERNAL = "invite_internal_user";
    private static final String ARG_FROM_SEND_INVITE = "invite_from_send_invite";
    private static final String ARG_SEARCH_TEXT = "search_text";

    private UserProvisionViewModel viewModel;

    public static SendInvitationFragment newInstance(boolean isNewClient, boolean inviteInternalUser,
                                                     boolean inviteFromSendInvite, String searchText) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEW_CLIENT, isNewClient);
        args.putBoolean(ARG_INTERNAL, inviteInternalUser);
        args.putBoolean(ARG_FROM_SEND_INVITE, inviteFromSendInvite);
        args.putString(ARG_SEARCH_TEXT, searchText);
        SendInvitationFragment fragment = new SendInvitationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Scoped to the activity rather than the fragment, so this is the same instance the host
        // activity gets, and it outlives this view.
        viewModel = ViewModelProviders.of(requireActivity()).get(UserProvisionViewModel.class);
        // An empty bundle stands in for missing arguments, so every flag reads false and the
        // search text null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        EditText name = field(root, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                value -> viewModel.getName().set(value));
        name.setHint(R.string.Name);
        EditText email = field(root, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                value -> {
                    viewModel.clearEmailChecked();
                    viewModel.getEmail().set(value);
                });
        email.setHint(R.string.people_email);
        EditText phone = field(root, InputType.TYPE_CLASS_PHONE, this::onPhoneChanged);
        phone.setHint(R.string.phone_number_hint);
        // Only internal invitees get a title field; for others this form never sets the view
        // model's title.
        if (args.getBoolean(ARG_INTERNAL)) {
            field(root, InputType.TYPE_CLASS_TEXT, value -> viewModel.getTitle().set(value)).setHint(R.string.people_title);
        }

        String searchText = args.getString(ARG_SEARCH_TEXT);
        if (!TextUtils.isEmpty(searchText)) {
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(searchText).matches()) {
                email.setText(searchText);
            } else if (android.util.Patterns.PHONE.matcher(searchText).matches()) {
                phone.setText(searchText);
            } else {
                name.setText(searchText);
            }
        }
        return root;
    }

    /**
     * The watcher is attached before the field is returned, so the caller's later setText calls
     * also reach onChanged.
     */
    private EditText field(LinearLayout root, int inputType, Consumer<String> onChanged) {
        EditText field = new EditText(root.getContext());
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed before storing, so surrounding spaces never reach the view model; a
                // cleared field stores an empty string.
                onChanged.accept(s.toString().trim());
            }
        });
        root.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /** A number that parses (in the device's region unless it starts with "+") becomes the invitee's phone. */
    private void onPhoneChanged(String value) {
        // Reset on every change, so a check done for an earlier number does not carry over.
        viewModel.clearPhoneChecked();
        Phonenumber.PhoneNumber parsed = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                // getCountry gives a two-letter code such as "US", or an empty string for a locale
                // without a country, in which case only plus-prefixed numbers parse.
                parsed = PhoneNumberUtil.getInstance().parse(value, Locale.getDefault().getCountry());
            } catch (NumberParseException e) {
                // Any parse failure clears the phone rather than keeping the previous parse.
                parsed = null;
            }
        }
        viewModel.getParsedPhone().setValue(parsed);
        // parse checks only that the text can be read as a number, not that the number is valid,
        // so the flag means "parsed", not "valid".
        viewModel.getUsePhone().setValue(parsed != null);
    }
}
