/*
 * Shows a contact list of members, headed by an entry built from the profile's organization, and
 * lets the user add more through an invite screen. onCreate builds the list from fragment
 * arguments, creates the adapter and gets a members-count ViewModel scoped to the host activity,
 * so setItemsEnabled, getSearchText and getContacts need onCreate to have run first. Picking
 * members opens the invite screen through an activity-result launcher. Contacts returned from that
 * screen are added to the adapter and the ViewModel, and then the member count is fetched again.
 */
package app.workflow;

import org.parceler.Parcels;

import base.BaseFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.call.util.MembersCountViewModel;
import app.interactor.MyProfileInteractorImpl;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserTeam;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.BinderUtil;
import app.util2.UserCapUtil;
import app.util2.ViewModelFactory;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.invitation.InviteActivity;

import contact.ContactInfo;

import contacts2.ContactListAdapter;
import contacts2.ContactPickerHost;

import core.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 成员列表页面 <br/>
 */
public class MemberListFragment extends BaseFragment implements ContactPickerHost,
        ContactListAdapter.ContactActionListener {

    private UserBinder binder;
    private RecyclerView recyclerView;
    private ContactListAdapter adapter;
    private List<ContactInfo> contacts;
    private ContactPickerHost.SearchListener listener;
    private MembersCountViewModel viewModel;
    /**
     * Registered in a field initializer so that registration happens before the fragment is
     * created, as AndroidX requires; results arrive in onContactsPicked.
     */
    private ActivityResultLauncher<Intent> contactPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onContactsPicked);

    /**
     * Returns without changes unless the result is OK and carries a contacts list. New contacts go
     * to both the adapter and the shared ViewModel, then the count is refetched so it includes
     * them.
     */
    private void onContactsPicked(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) return;

        if (result.getData() == null) return;

        ArrayList<ContactInfo> inviteList = result.getData().getParcelableArrayListExtra("contacts");
        if (inviteList == null) return;

        adapter.addContacts(inviteList);
        viewModel.addMembers(inviteList);
        viewModel.fetchAllMembers(null);
    }

    @Override
    public void setSearchListener(ContactPickerHost.SearchListener listener) {
        // Stored so onCreate can hand it to an adapter created later; if the adapter already
        // exists it is forwarded at once.
        this.listener = listener;
        if (adapter != null) {
            adapter.setSearchListener(listener);
        }
    }

    @Override
    public void onMembersSelected(List<ContactInfo> members) {
        int memberCount = viewModel.getMemberCount();
        // When the attendee limit check returns true for the current member count, the invite
        // screen is not opened.
        if (UserCapUtil.checkAttendeeLimit(getContext(), memberCount)) {
            return;
        }
        Intent intent = InviteActivity.createIntentWithContactsAndType(getContext(),
                members, 1);
        ArrayList<Parcelable> initialMembersWraps = new ArrayList<>();
        // Each contact whose object is a User or UserTeam is wrapped as a Parceler view object.
        // Contacts holding any other object are left out of initial_members, though they are still
        // passed to createIntentWithContactsAndType.
        for (ContactInfo contact : members) {
            Object obj = contact.getObject();
            if (obj instanceof User) {
                UserObjectVO userObjectVO = UserObjectVO.from((User) obj);
                initialMembersWraps.add(Parcels.wrap(userObjectVO));
            } else if (obj instanceof UserTeam) {
                UserTeamVO vo = UserTeamVO.from((UserTeam) obj);
                initialMembersWraps.add(Parcels.wrap(vo));
            }
        }
        intent.putParcelableArrayListExtra("initial_members", initialMembersWraps);
        contactPickerLauncher.launch(intent);
    }

    @Override
    public void onContactRemoved(ContactInfo contact) {
        // Only the ViewModel is updated here, followed by a fresh count fetch.
        viewModel.removeMember(contact);
        viewModel.fetchAllMembers(null);
    }

    @Override
    public void setItemsEnabled(boolean enabled) {
        adapter.setItemsEnabled(enabled);
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {
        super.setLayoutRes(LayoutRes.fragment_member_list);

        recyclerView = (RecyclerView) findView(ViewIds2.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostContext()));
        recyclerView.setAdapter(adapter);
        // The search text names the binder's meet title only when the arguments supplied a user
        // binder.
        if (binder != null) {
            String meetTitle = BinderUtil.getMeetTitle(binder);
            String searchText = getString(StringRes.members_of_meet, meetTitle);
            adapter.setSearchText(searchText);
        }
    }

    @Override
    public String getSearchText() {
        return adapter.getSearchText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Parcelable userBinderParcelWrapper = getArguments().getParcelable("user_binder");
            Object obj = Parcels.unwrap(userBinderParcelWrapper);
            // Any other unwrapped type leaves binder null, which skips the search text in
            // onViewCreated.
            if (obj instanceof UserBinderVO) {
                binder = ((UserBinderVO) obj).toUserBinder();
            }
        }
        if (getArguments() != null && getArguments().containsKey("arg_list")) {
            ArrayList<ContactInfo> argList = getArguments().getParcelableArrayList("arg_list");
            if (argList != null) {
                // Copied so that inserting the self entry does not change the argument list.
                contacts = new ArrayList<>(argList);
            }
        }
        if (contacts == null) {
            contacts = new ArrayList<>();
        }

        ContactInfo selfContact = new ContactInfo<>(MyProfileInteractorImpl.getInstance().getOrganization());
        // Inserted at index 0 so the organization entry comes first, and it is also among the
        // initial members given to the ViewModel.
        contacts.add(0, selfContact);

        adapter = new ContactListAdapter(getHostContext(), contacts);
        adapter.setSearchListener(listener);
        adapter.setListener(this);

        // Scoped to the host activity, so other fragments of that activity get the same instance
        // and share its count.
        viewModel = new ViewModelProvider(requireActivity(),
                ViewModelFactory.create(AppContext.getInstance().getSession())).get(MembersCountViewModel.class);
        viewModel.setInitialMembers(contacts, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public List<ContactInfo> getContacts() {
        return adapter.getContacts();
    }
}
