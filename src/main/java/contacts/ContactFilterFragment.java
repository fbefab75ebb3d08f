/*
 * Maps between the filter mask and a set of radio buttons. onCreate reads the mask, the available
 * flag and the presence switch from the arguments. onCreateView adds one radio per option and
 * checks the one idOf picks. The Done button's applyFilter maps the checked id back, sets
 * RESULT_OK with both extras and finishes the activity. Available and Offline share mask 2 and
 * differ only in the boolean.
 */
package contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.R;

import base.BaseFragment;

/**
 * The filter screen of the contact list (ContactsFragment's filter button). It shows the
 * contact_filter_type mask it was given (15 = All, 1 = Internal, 8 = Client, 4 = External user,
 * 2 = Available / Offline when user presence is on) and returns the chosen one with
 * contact_filter_available_client, as ContactsFragment.onActivityResult reads them.
 */
public class ContactFilterFragment extends BaseFragment {

    /**
     * View ids of the radio buttons; RadioGroup.check and getCheckedRadioButtonId work on these,
     * so each must be distinct and positive.
     */
    private static final int ID_ALL = 1;
    private static final int ID_INTERNAL = 2;
    private static final int ID_CLIENT = 3;
    private static final int ID_EXTERNAL = 4;
    private static final int ID_AVAILABLE = 5;
    private static final int ID_OFFLINE = 6;

    /**
     * Stays 15 (All) when there are no arguments or they carry no type.
     */
    private int filterType = 15;
    private boolean availableClientOnly;
    private boolean presenceEnabled;
    private RadioGroup group;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            filterType = args.getInt("contact_filter_type", 15);
            availableClientOnly = args.getBoolean("contact_filter_available_client", false);
            // With presence off, the Available and Offline options are not added at all.
            presenceEnabled = args.getBoolean("is_User_Presence_Enabled", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        group = new RadioGroup(inflater.getContext());
        addOption(ID_ALL, R.string.All);
        addOption(ID_INTERNAL, R.string.Internal);
        addOption(ID_CLIENT, R.string.Client);
        addOption(ID_EXTERNAL, R.string.External_User);
        if (presenceEnabled) {
            addOption(ID_AVAILABLE, R.string.Available);
            addOption(ID_OFFLINE, R.string.Offline);
        }
        // The mask given in the arguments decides the initial check; a mask the switch doesn't
        // list falls back to All.
        group.check(idOf(filterType, availableClientOnly));
        root.addView(group);
        android.widget.Button done = new android.widget.Button(inflater.getContext());
        done.setText(R.string.Done);
        done.setOnClickListener(v -> applyFilter());
        root.addView(done);
        return root;
    }

    private void addOption(int id, int textRes) {
        RadioButton button = new RadioButton(group.getContext());
        button.setId(id);
        button.setText(textRes);
        group.addView(button);
    }

    /**
     * Example: type 2 with available true gives ID_AVAILABLE, and type 2 with false gives
     * ID_OFFLINE; 15, or any value such as 3 that has no case, gives ID_ALL.
     */
    private int idOf(int type, boolean available) {
        switch (type) {
            case 1:
                return ID_INTERNAL;
            case 8:
                return ID_CLIENT;
            case 4:
                return ID_EXTERNAL;
            case 2:
                return available ? ID_AVAILABLE : ID_OFFLINE;
            default:
                return ID_ALL;
        }
    }

    private void applyFilter() {
        int checked = group.getCheckedRadioButtonId();
        // These defaults cover ID_ALL and also no check at all (-1): both return mask 15 with
        // available false.
        int type = 15;
        boolean available = false;
        if (checked == ID_INTERNAL) {
            type = 1;
        } else if (checked == ID_CLIENT) {
            type = 8;
        } else if (checked == ID_EXTERNAL) {
            type = 4;
        } else if (checked == ID_AVAILABLE) {
            type = 2;
            available = true;
        } else if (checked == ID_OFFLINE) {
            type = 2;
        }
        Activity activity = getActivity();
        if (activity == null) {
            // Without an activity the choice is dropped and no result is set.
            return;
        }
        // Both extras are always sent; available is true only when Available was checked.
        Intent data = new Intent();
        data.putExtra("contact_filter_type", type);
        data.putExtra("contact_filter_available_client", available);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
