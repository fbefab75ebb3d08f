/*
 * Hosts a child contact-selection fragment in the content frame and a member layout that shows the
 * contacts picked in it. onViewCreated either reuses the child the fragment manager restored or
 * creates an InviteContactsFragment seeded with one member built from the profile interactor. It
 * then registers itself as the child's listener, hands the child to the member layout and copies
 * the child's current selection into that layout. Each contact reported by onContactSelected is
 * added to the member layout. A result listener may be set before or after the child exists, so it
 * is stored and forwarded at both points.
 */
package contacts2;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.res.LayoutRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.invite.ContactSelectionHost;
import app.workflow.SearchResultHandler;
import app.invite.InviteContactsFragment;

import base.BaseFragment;

import contacts.MemberHolder;

import app.model2.ChatConfig;

import app.interactor.MyProfileInteractorImpl;

import contact.ContactInfo;

import org.parceler.Parcels;

public class AddMembersFragment extends BaseFragment implements ContactSelectionHost.Listener, SearchResultHandler {
    public static final String TAG = "oa.h";
    private ActionViewController actionViewController;
    private ContactSelectionHost contactsController;
    private Fragment contentFragment;
    private MXAddMemberLayout memberLayout;
    private SearchResultHandler.ResultListener resultListener;

    /**
     * The selection is handed back by the contact list inside; the listener is passed on to it
     * once it exists.
     */
    @Override
    public void setResultListener(SearchResultHandler.ResultListener resultListener) {
        this.resultListener = resultListener;
        // Before onViewCreated the controller is still null, so the check fails and the stored
        // listener is forwarded later in onViewCreated instead.
        if (contactsController instanceof SearchResultHandler) {
            ((SearchResultHandler) contactsController).setResultListener(resultListener);
        }
    }

    /**
     * Called back by the member layout; it does nothing while no action view controller is set.
     */
    private void resetActionView() {
        if (actionViewController != null) {
            actionViewController.reset();
        }
    }

    @Override
    public boolean allowsBackNavigation() {
        return true;
    }

    @Override
    public boolean onMemberAction(MemberHolder holder) {
        return true;
    }

    @Override
    public void onContactSelected(ContactInfo contact) {
        // The action view collapses only for a contact that arrives selected; the contact is added
        // to the layout whether or not it is selected.
        if (actionViewController != null && contact != null && contact.isSelected()) {
            actionViewController.collapseActionView();
        }
        if (contact == null) {
            Log.w(TAG, "onContactItemClick: invalid contact!");
        } else {
            this.memberLayout.addContact(contact);
        }
    }

    @Override
    public void onSearchVisibilityChanged(boolean visible) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragmentAddMembers, container, false);
        // Keeps the inflated view in the base class's rootView field.
        rootView = view;
        return view;
    }

    @Override
    public void onDestroy() {
        // The layout is null when no view was ever created, so cleanup is skipped then.
        if (memberLayout != null) {
            memberLayout.cleanup();
        }
        super.onDestroy();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After recreation the child fragment manager restores the child, so it is found here and
        // a second one is not added.
        contentFragment = getChildFragmentManager().findFragmentById(ViewIds2.contentFrame);
        if (contentFragment == null) {
            Bundle args = new Bundle();
            // The list of initial members starts with one entry built from the profile
            // interactor's getOrganization() result.
            ChatConfig self = MyProfileInteractorImpl.getInstance().getOrganization();
            ArrayList<UserObjectVO> initialVOs = new ArrayList<>();
            initialVOs.add(UserObjectVO.from(self));
            ArrayList<Parcelable> initialMembers = new ArrayList<>();
            for (UserObjectVO vo : initialVOs) {
                // Each value object is wrapped with Parceler so it can be stored in a Bundle.
                initialMembers.add(Parcels.wrap(vo));
            }
            args.putParcelableArrayList(
                "initial_members",
                new ArrayList<> (initialMembers)
            );
            contentFragment = InviteContactsFragment.newInstanceWithBundle(
                args,
                1,
                15
            );
            FragmentTransaction btr = getChildFragmentManager().beginTransaction();
            btr.add(ViewIds2.contentFrame, contentFragment);
            // The add commits even if the fragment's state was already saved, at the risk of that
            // transaction being lost.
            btr.commitAllowingStateLoss();
        }
        // Throws ClassCastException if a restored child in the content frame is not a
        // ContactSelectionHost.
        contactsController = (ContactSelectionHost) contentFragment;
        contactsController.setListener(this);
        if (resultListener != null && contactsController instanceof SearchResultHandler) {
            ((SearchResultHandler) contactsController).setResultListener(resultListener);
        }
        this.memberLayout = view.findViewById(ViewIds2.addMemberLayout);
        this.memberLayout.setOnContactsListener(this::resetActionView);
        this.memberLayout.setContactListController(this.contactsController);
        if (contactsController != null) {
            // Copies a selection the child already holds, for example after recreation, into the
            // member layout so both show the same contacts.
            List<ContactInfo> items = contactsController.getSelectedItems();
            if (items != null && !items.isEmpty()) {
                for (ContactInfo item : items) {
                    memberLayout.addContact(item);
                }
            }
        }
    }
}
