/*
 * Full-screen list of quick links in an expanded DashboardAdapter2, reloaded whenever the ACL
 * manager or the user profile reports a change. onCreate builds the adapter, onViewCreated wires
 * the toolbar and list, registers both listeners and does the first load, and onDestroy
 * unregisters them. A load reads the local links synchronously, then fetches subscription links
 * asynchronously and puts the subscription links first. A tapped link goes to the client's quick
 * link handler, if one is set.
 */
package com.belrazo.mepsdk.dashboard;

import app.workspace.AclManager;
import app.workspace.MepCoreManager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actionitems.WebAppLink;
import app.call.util.ModuleInfoProvider;
import app.call.util.QuickLinksUtil;
import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import base.BaseFragment;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.ViewIds2;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.util.Log;

import java.util.List;

public class QuickLinkListFragment extends BaseFragment implements DashboardAdapter2.OnItemClickListener, MyProfileInteractor.MyProfileListener, AclManager.ChangeListener {
    private DashboardAdapter2 quickLinkAdapter;
    private RecyclerView quickLinkList;

    /**
     * The toolbar's navigation button closes the hosting activity.
     */
    private void onNavigationClicked(View v) {
        requireActivity().finish();
    }

    // Shows the subscription quick links followed by the local ones, or only the local ones on error.
    private void loadQuickLinks() {
        // Local links are read before the fetch and captured by both callbacks, so either outcome
        // can show them.
        final List<WebAppLink> localLinks = QuickLinksUtil.loadQuickLinks(1);
        QuickLinksUtil.fetchSubscriptionQuickLinks(new ResultCallback<List<WebAppLink>>() {
            @Override
            public void onCompleted(List<WebAppLink> subscriptionLinks) {
                // The subscription list is extended in place; a null result skips the merge and
                // passes null on, which hides the list.
                if (subscriptionLinks != null) {
                    subscriptionLinks.addAll(localLinks);
                }
                QuickLinkListFragment.this.showQuickLinks(subscriptionLinks);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("QuickLinkListFragment", "onError: errorCode={}, message={}", errorCode, errorMessage);
                QuickLinkListFragment.this.showQuickLinks(localLinks);
            }
        });
    }

    @Override
    public void onChanged() {
        loadQuickLinks();
    }

    @Override
    public void onUserOrgUpdated() {
        Log.e("QuickLinkListFragment", "onProfileUpdated");
    }

    @Override
    public void onOrgUpToDate() {
        Log.e("QuickLinkListFragment", "onOrgUpToDate");
    }

    @Override
    public void onUserUpdated() {
        loadQuickLinks();
    }

    @Override
    public void onEmailVerified() {
        Log.e("QuickLinkListFragment", "onEmailVerified");
    }

    @Override
    public void onUserUpgradeCompleted() {
        Log.e("QuickLinkListFragment", "onUserUpgradeCompleted");
    }

    @Override
    public void onMeetRoomUpdated(Board meetRoom) {
        Log.e("QuickLinkListFragment", "onMeetRoomUpdated");
    }

    @Override
    public void onUserLoading() {
        Log.e("QuickLinkListFragment", "onUserLoading");
    }

    @Override
    public void onUserUpgrading() {
        Log.e("QuickLinkListFragment", "onUserUpgrading");
    }

    @Override
    public void onUserLoadCompleted() {
        Log.e("QuickLinkListFragment", "onUserLoadCompleted");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance, before any view exists, so onViewCreated can attach
        // it.
        this.quickLinkAdapter = new DashboardAdapter2(requireContext(), 2, this);
        this.quickLinkAdapter.setExpanded(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(LayoutRes.fragment_quick_link_list, container, false);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listeners registered in onViewCreated.
        MepCoreManager.getInstance().getAclManager().removeChangeListener(this);
        MyProfileInteractorImpl.getInstance().removeProfileListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(ViewIds2.toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigationClicked(v));
        // A non-empty module title replaces the toolbar's title from the layout.
        String title = ModuleInfoProvider.getModuleTitle("quicklink");
        if (!title.isEmpty()) {
            toolbar.setTitle(title);
        }
        this.quickLinkList = view.findViewById(ViewIds2.list);
        this.quickLinkList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.quickLinkList.setAdapter(this.quickLinkAdapter);
        MyProfileInteractorImpl.getInstance().addProfileListener(this);
        MepCoreManager.getInstance().getAclManager().addChangeListener(this);
        loadQuickLinks();
    }

    public void showQuickLinks(List<WebAppLink> launchItems) {
        // A null or empty result hides the list and leaves the adapter's previous items in place.
        if (launchItems == null || launchItems.isEmpty()) {
            this.quickLinkList.setVisibility(View.GONE);
        } else {
            this.quickLinkList.setVisibility(View.VISIBLE);
            this.quickLinkAdapter.setItems(launchItems);
        }
    }

    @Override
    public void onItemClick(WebAppLink launchItem) {
        // Without a registered handler the tap does nothing; otherwise only the link is passed and
        // the other arguments are null.
        MepClientInternal.QuickLinkListener quickLinkHandler = MepClientInternal.getQuickLinkHandler();
        if (quickLinkHandler != null) {
            quickLinkHandler.onQuickLink(null, null, launchItem, null);
        }
    }
}
