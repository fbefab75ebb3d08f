/*
 * Shows the chosen contacts in a ContactListAdapter, with the own profile entry inserted first,
 * and keeps an activity-scoped MembersCountViewModel in step with that list. onCreate builds the
 * list from the "arg_list" argument, creates the adapter and the view model, and seeds the model
 * with the same list. A tap on the invite row launches InviteActivity with the current members;
 * contacts it returns are added to the adapter and the model, and the count is then fetched again.
 * Removals from the adapter are copied to the model in the same way. The adapter gets the search
 * listener only in onCreate, so setSearchListener reaches it only when called before that.
 */
package contacts2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.call.util.MembersCountViewModel;
import app.model2.User;
import app.model2.UserTeam;
import app.res.LayoutRes;
import app.res.ViewIds2;
import app.util2.UserCapUtil;
import app.util2.ViewModelFactory;
import base.BaseListFragment;
import contact.ContactInfo;
import core.AppContext;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.invitation.InviteActivity;

import app.interactor.MyProfileInteractorImpl;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends BaseListFragment implements ContactPickerHost, ContactListAdapter.ContactActionListener {
    public static final String TAG = "oa.f";
    private RecyclerView recyclerView;
    private ContactListAdapter adapter;
    private List<ContactInfo> contacts;
    private ContactPickerHost.SearchListener searchListener;
    private MembersCountViewModel viewModel;
    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private ActivityResultLauncher<Intent> contactPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onContactsPicked
    );

    private void onContactsPicked(ActivityResult result) {
        // Cancelled results, and results without data, leave the list unchanged.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ArrayList<ContactInfo> results = result.getData().getParcelableArrayListExtra("contacts");
            if (results != null) {
                // Adds to the adapter and the model first, then fetches the count again so that it
                // includes the new members.
                adapter.addContacts(results);
                viewModel.addMembers(results);
                viewModel.fetchAllMembers(null);
            }
        }
    }

    public static Fragment newInstance(List<ContactInfo> contacts) {
        Fragment fragment = new ContactsFragment();
        Bundle bundle = new Bundle();
        // The raw cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException.
        bundle.putParcelableArrayList("arg_list", (ArrayList) contacts);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void setSearchListener(ContactPickerHost.SearchListener listener) {
        this.searchListener = listener;
    }

    @Override
    public void onMembersSelected(List<ContactInfo> items) {
        int count = viewModel.getMemberCount();
        // When the limit check returns true, the method returns at once and nothing is launched.
        if (UserCapUtil.checkAttendeeLimit(getContext(), count)) return;
        Intent intent = InviteActivity.createIntentWithContactsAndType(getContext(), items, 1);
        ArrayList<Parcelable> members = new ArrayList<>();
        // Each member is wrapped as a parcelable value object according to its type; entries that
        // are neither a User nor a UserTeam are left out of the extra.
        for (ContactInfo contact : items) {
            Object contactObject = contact.getObject();
            if (contactObject instanceof User) {
                members.add(Parcels.wrap(UserObjectVO.from(((User) contactObject))));
            } else if (contactObject instanceof UserTeam) {
                members.add(Parcels.wrap(UserTeamVO.from(((UserTeam) contactObject))));
            }
        }
        intent.putParcelableArrayListExtra("initial_members", members);
        contactPickerLauncher.launch(intent);
    }

    @Override
    public void onContactRemoved(ContactInfo contact) {
        // Keeps the model's member list in step with the adapter, then updates the count.
        viewModel.removeMember(contact);
        viewModel.fetchAllMembers(null);
    }

    @Override
    public void setItemsEnabled(boolean enabled) {
        adapter.setItemsEnabled(enabled);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.setContentLayout(LayoutRes.fragmentContacts);
        recyclerView = (RecyclerView) findViewById(ViewIds2.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public String getSearchText() {
        return adapter.getSearchText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the argument list so that the insertion below does not change the list stored in
        // the arguments.
        if (getArguments() != null && getArguments().containsKey("arg_list")) {
            ArrayList<ContactInfo> argList = getArguments().getParcelableArrayList("arg_list");
            if (argList != null) {
                contacts = new ArrayList<>(argList);
            }
        }
        if (contacts == null) {
            contacts = new ArrayList<>();
        }
        ContactInfo self = new ContactInfo(MyProfileInteractorImpl.getInstance().getOrganization());
        // Inserts at index 0 of a copy of the argument list, which the adapter and view model then
        // share.
        contacts.add(0, self);
        adapter = new ContactListAdapter(getBaseContext(), contacts);
        // Makes the search box take focus the first time it is bound.
        adapter.setFocusRequested(true);
        adapter.setSearchListener(searchListener);
        adapter.setListener(this);
        Application application = AppContext.getInstance().getApplication();
        ViewModelProvider.Factory factory = ViewModelFactory.create(application);
        // Scoped to the activity, so other fragments of the same activity that ask for this view
        // model get the same instance and count.
        ViewModelProvider provider = new ViewModelProvider(requireActivity(), factory);
        viewModel = provider.get(MembersCountViewModel.class);
        viewModel.setInitialMembers(contacts, null);
        viewModel.fetchAllMembers(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public List<ContactInfo> getContacts() {
        // Returns the adapter's live list, which includes the own entry at index 0 when the list
        // is first built.
        return adapter.getContacts();
    }
}
