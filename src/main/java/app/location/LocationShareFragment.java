/*
 * Shows the dial-in location and number, meeting ID, participant count and address for a meeting,
 * and lets the user dial in or pick another location. The presenter is built in onCreate from
 * MeetManager's stored location arguments. It is attached in onViewCreated after all views are
 * found, then fills them through the show methods. Tapping the location row opens
 * ContactPickerFragment for a result, which is saved through MeetManager and shown. Tapping the
 * number asks for confirmation, after which the presenter builds the full dial string and returns
 * it through dialPhone, which opens the dialer.
 */
package app.location;

import base.BaseFragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;

import core.AppContext;
import app.base.StringHelper;
import app.util.StringUtils;

public class LocationShareFragment extends BaseFragment implements LocationShareView, View.OnClickListener {

    private LocationSharePresenter presenter;
    private TextView titleView;
    private TextView locationView;
    private TextView phoneView;
    private TextView meetingIdView;
    private TextView countView;
    private LinearLayout addressContainer;
    private TextView addressView;

    private void dismissActivity() {
        FragmentNavigator.finishActivity(getHostContext());
    }

    private void onBackClicked(View view) {
        dismissActivity();
    }

    @Override
    public void showCount(String count) {
        // A blank count is ignored, so any value already shown stays on screen.
        if (countView != null && !StringHelper.isBlank(count)) {
            countView.setText(count);
        }
    }

    @Override
    public void showAddress(String address) {
        // Unlike the other show methods this one does not null-check its views, so it must only
        // run after onViewCreated; an empty address hides the whole container.
        addressContainer.setVisibility(StringUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
        addressView.setText(StringUtils.isEmpty(address) ? "" : address);
    }

    @Override
    public void showMeetingId(String id) {
        if (meetingIdView != null && !StringUtils.isEmpty(id)) {
            // Adds a space after each group of three characters, e.g. 123456789 becomes "123 456
            // 789 " with a trailing space, and 12345 becomes "123 45".
            meetingIdView.setText(id.replaceAll("(.{3})", "$1 "));
        }
    }

    @Override
    public void showLocation(String location, String number) {
        if (locationView != null && !StringHelper.isBlank(location)) {
            locationView.setText(location);
        }
        if (phoneView != null && !StringHelper.isBlank(number)) {
            phoneView.setText(number);
        }
    }

    @Override
    public void dialPhone(String phones) {
        if (StringUtils.isEmpty(phones)) {
            return;
        }
        // The string may carry commas and an encoded '#' from sendLocation; ACTION_DIAL opens the
        // dialer with it filled in rather than placing the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phones));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void confirmShareNumber(View view) {
        if (view == null) {
            return;
        }
        // The clicked view is taken to be the number TextView, and the number sent is exactly the
        // text it shows.
        TextView textView = (TextView) view;
        final String number = textView.getText().toString();
        if (StringHelper.isBlank(number)) {
            return;
        }
        // The app's own label fills the placeholder in the confirmation message.
        String appName = AppContext.getApplicationContext().getPackageManager().getApplicationLabel(AppContext.getApplicationContext().getApplicationInfo()).toString();
        String message = getString(StringRes.sign_clear_note) + "\n" + String.format(
                getString(StringRes.location_share_number_confirm_desc), appName);
        MXAlertDialog.showConfirm(getHostContext(),
                null,
                message,
                StringRes.sign_clear,
                new MXAlertDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (presenter != null) {
                            presenter.sendLocation(number);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Extras are read without a null check, which holds because the picker always attaches
        // both keys when it returns RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == ContactPickerFragment.REQUEST_CODE) {
            String location = (String) data.getExtras().get(ContactPickerFragment.KEY_LOCATION);
            String number = (String) data.getExtras().get(ContactPickerFragment.KEY_NUMBER);
            MeetManager.saveLocation(getContext(), location, number);
            showLocation(location, number);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds2.location_share_location_choose) {
            Bundle args = new Bundle();
            // The on-screen values become the picker's preselection; phoneView is used unchecked
            // because it is found together with locationView in onViewCreated.
            if (locationView != null) {
                args.putString(ContactPickerFragment.KEY_LOCATION, locationView.getText().toString());
                args.putString(ContactPickerFragment.KEY_NUMBER, phoneView.getText().toString());
            }
            FragmentNavigator.startFragmentForResult(getHostContext(), this, ContactPickerFragment.REQUEST_CODE,
                    Navigator.getActivityClass(8), ContactPickerFragment.class.getName(), args, null);
        } else if (id == ViewIds2.location_share_number) {
            confirmShareNumber(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new LocationSharePresenterImpl();
        // The presenter reads index 0 as the location and index 1 as the number.
        presenter.init(MeetManager.getLocationArgs(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.location_share_dialpad, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((Toolbar) view.findViewById(ViewIds2.location_share_root_layout)).setNavigationOnClickListener(v -> onBackClicked(v));

        rootView.findViewById(ViewIds2.location_share_location_choose).setOnClickListener(this);
        locationView = rootView.findViewById(ViewIds2.location_share_location_name);
        phoneView = rootView.findViewById(ViewIds2.location_share_number);
        phoneView.setOnClickListener(this);
        meetingIdView = rootView.findViewById(ViewIds2.location_share_meeting_id);
        countView = rootView.findViewById(ViewIds2.location_share_member_count);
        titleView = rootView.findViewById(ViewIds2.location_meeting_id);
        titleView.setText(AppContext.getString(StringRes.Enter_meeting_ID));
        addressContainer = rootView.findViewById(ViewIds2.location_share_location_info_root);
        addressView = rootView.findViewById(ViewIds2.location_share_address);

        // Attaching comes last because attach calls the show methods at once, and showAddress
        // would fail on unassigned views.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }
}
