/*
 * Screen that lets the user pick one Reference from a list and hands it back to the caller as an
 * activity result. The current selection arrives in the arguments under KEY_LOCATION and
 * KEY_NUMBER and goes to ContactListAdapter to mark the matching row. The presenter is created in
 * onCreate, attached in onViewCreated, detached in onDestroyView and destroyed in onDestroy.
 * Tapping a row returns its URL and title under the same keys with RESULT_OK and closes the host
 * activity.
 */
package app.location;

import base.BaseFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.model2.Reference;
import app.res.LayoutRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.util.FragmentNavigator;

import java.util.List;

public class ContactPickerFragment extends BaseFragment implements ContactPickerView, AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * LocationShareFragment starts the picker with this code and checks it in onActivityResult.
     */
    protected final static int REQUEST_CODE = 11;
    public static final String KEY_LOCATION = "extra_key_location";
    public static final String KEY_NUMBER = "extra_key_number";
    private ListView listView;
    private ContactPresenter contactPresenter;
    private ContactListAdapter adapter;
    private String selectedLocation;
    private String selectedNumber;

    private void dismissActivity() {
        FragmentNavigator.finishActivity(getHostContext());
    }

    private void onBackClicked(View view) {
        dismissActivity();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be started with an
        // arguments Bundle; a missing key just leaves that selection null.
        selectedLocation = (String) getArguments().get(KEY_LOCATION);
        selectedNumber = (String) getArguments().get(KEY_NUMBER);
        contactPresenter = new ContactPresenterImpl();
        contactPresenter.init(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.location_address_select, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (contactPresenter != null) {
            contactPresenter.destroy();
            contactPresenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (contactPresenter != null) {
            contactPresenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Reference reference = adapter.getItem(position);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The URL goes back as the location and the title as the number, the same pairing the
        // adapter uses to mark the selection.
        bundle.putString(KEY_LOCATION, reference.getUrl());
        bundle.putString(KEY_NUMBER, reference.getTitle());
        intent.putExtras(bundle);
        FragmentNavigator.setResult(getHostContext(), Activity.RESULT_OK, intent);
        dismissActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds2.location_addr_select_toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

        listView = rootView.findViewById(android.R.id.list);
        adapter = new ContactListAdapter(getHostContext(), selectedLocation, selectedNumber);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Attaching comes after the adapter is set because the presenter pushes items at once
        // through setListItems, which drops them while the adapter is null.
        if (contactPresenter != null) {
            contactPresenter.attachView(this);
        }
    }

    @Override
    public void setListItems(List<Reference> items) {
        if (adapter != null) {
            adapter.setItems(items);
        }
    }
}
