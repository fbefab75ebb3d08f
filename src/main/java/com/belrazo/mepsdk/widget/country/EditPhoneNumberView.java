/*
 * A horizontal pair of views: a tappable country label and a phone EditText. The current region is
 * the default region for libphonenumber's parse. Every query (validity, E.164 and international
 * format) parses the current text again against it, so nothing is cached. Typing clears a shown
 * error, and both typing and a region change notify the watcher. The region starts from the
 * network country, then the locale's country, then "US".
 */
package com.belrazo.mepsdk.widget.country;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A phone number field with its country: the country code is picked from a list (by the
 * device's country at first), the number is typed beside it and checked as the user types.
 */
public class EditPhoneNumberView extends LinearLayout {

    /** Hears each change of the number (or of its country). */
    public interface PhoneNumberWatcher {
        void onPhoneNumberChanged(EditPhoneNumberView view);
    }

    /**
     * The shared libphonenumber instance does all parsing, formatting and country-code lookups.
     */
    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private final TextView countryView;
    private final EditText numberView;
    private String region;
    private PhoneNumberWatcher watcher;
    private FragmentManager fragmentManager;
    private boolean errorEnabled;

    public EditPhoneNumberView(Context context) {
        this(context, null);
    }

    public EditPhoneNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditPhoneNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        countryView = new TextView(context);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        countryView.setPadding(pad, pad, pad, pad);
        countryView.setOnClickListener(v -> pickCountry());
        numberView = new EditText(context);
        numberView.setInputType(InputType.TYPE_CLASS_PHONE);
        numberView.setSingleLine(true);
        addView(countryView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(numberView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        numberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit removes a shown error, so the error lasts until the user changes the
                // number.
                if (errorEnabled) {
                    setErrorEnabled(false);
                }
                notifyWatcher();
            }
        });
        // Runs last, once countryView exists, because setRegion writes its label. No watcher is
        // set yet, so nothing is notified.
        setRegion(defaultRegion(context));
    }

    private static String defaultRegion(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm != null ? tm.getNetworkCountryIso() : null;
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        // A network ISO of "de" becomes "DE", the upper-case form libphonenumber's region codes
        // use. Empty network and locale values give "US".
        return TextUtils.isEmpty(iso) ? "US" : iso.toUpperCase(Locale.US);
    }

    public void setRegion(String region) {
        this.region = region;
        // The label reads like "DE +49". libphonenumber gives 0 for a region it does not know.
        countryView.setText(region + " +" + util.getCountryCodeForRegion(region));
        notifyWatcher();
    }

    public String getRegion() {
        return region;
    }

    /** The manager of the screen that shows this field; the country list opens over it. */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setPhoneNumberWatcher(PhoneNumberWatcher watcher) {
        this.watcher = watcher;
    }

    public void setErrorEnabled(boolean enabled) {
        errorEnabled = enabled;
        // A single space makes EditText show its error icon with no visible message. Null removes
        // it.
        numberView.setError(enabled ? " " : null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        countryView.setEnabled(enabled);
        numberView.setEnabled(enabled);
    }

    public EditText getEditText() {
        return numberView;
    }

    /** The number as typed, without the country. */
    public String getNumber() {
        return numberView.getText().toString().trim();
    }

    public boolean isValidNumber() {
        Phonenumber.PhoneNumber number = parse();
        // Empty or unparsable text gives false, with no exception.
        return number != null && util.isValidNumber(number);
    }

    public boolean isValid() {
        return isValidNumber();
    }

    /** "+14155550100"; what was typed when it is no number. */
    public String getE164Number() {
        Phonenumber.PhoneNumber number = parse();
        // With region "US", typing "(415) 555-0100" gives "+14155550100". Text that will not parse
        // comes back trimmed as typed.
        return number != null ? util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164) : getNumber();
    }

    /** "+1 415-555-0100"; what was typed when it is no number. */
    public String getInternationalNumber() {
        Phonenumber.PhoneNumber number = parse();
        return number != null ? util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL) : getNumber();
    }

    private Phonenumber.PhoneNumber parse() {
        String text = getNumber();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            // The region applies only to numbers without a leading "+". "+44 20 7946 0000" parses
            // as British whatever the region is.
            return util.parse(text, region);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private void notifyWatcher() {
        if (watcher != null) {
            watcher.onPhoneNumberChanged(this);
        }
    }

    private void pickCountry() {
        final List<String> regions = new ArrayList<>(util.getSupportedRegions());
        // The list is sorted by region code, so its order follows the codes, not the display
        // names.
        Collections.sort(regions);
        String[] labels = new String[regions.size()];
        for (int i = 0; i < labels.length; i++) {
            String r = regions.get(i);
            // Country names come in the device's language, e.g. "Germany (+49)" in English.
            labels[i] = new Locale("", r).getDisplayCountry() + " (+" + util.getCountryCodeForRegion(r) + ")";
        }
        // which indexes labels, and labels run parallel to regions. So tapping an item sets that
        // region, which updates the label and notifies the watcher.
        new MaterialAlertDialogBuilder(getContext())
                .setItems(labels, (dialog, which) -> setRegion(regions.get(which)))
                .show();
    }
}
