/*
 * Shows a binder's members in a list under a toolbar titled with the member count, driven by a
 * MembersPresenterImpl. onCreate reads the binder and restart flag from the arguments and
 * initialises the presenter. onViewCreated builds the toolbar, list and adapter and only then
 * attaches the presenter, whose results arrive in onMembersLoaded. Presence is requested for the
 * rows on screen after each load and whenever scrolling comes to rest, and every presence callback
 * redraws the whole list.
 */
package app.members;

import parcel.ParcelUtil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.UserBinder;

import mvp.MvpFragment;

import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.List;

public class MembersFragment extends MvpFragment<MembersPresenter> implements MembersView {

    public final static String TAG = "D";

    protected RecyclerView recyclerView;

    private Toolbar toolbar;
    private MemberListAdapter adapter;
    private UserBinder binder;
    /**
     * Size of the last loaded list, shown in the toolbar title.
     */
    private int memberCount = 0;

    /**
     * Copied into the presenter before attach, which reads it to choose how members are loaded.
     */
    private boolean isRestart = false;

    private void queryPresenceLater() {
        queryPresenceForVisible();
    }

    private void queryPresenceForVisible() {
        if (adapter == null || recyclerView == null) {
            return;
        }

        // Both stay -1 when the layout manager is not a LinearLayoutManager, and the method then
        // returns early.
        int firstPos = -1;
        int lastPos = -1;

        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            firstPos = llm.findFirstVisibleItemPosition();
            lastPos = llm.findLastVisibleItemPosition();
        }

        List<MemberItem> list = adapter.getItems();

        if (firstPos < 0) firstPos = 0;
        // Makes the end exclusive for subList: with rows 3 to 7 visible this gives subList(3, 8),
        // five items. With nothing visible both positions are -1, so firstPos becomes 0, lastPos
        // becomes 0 and the method returns.
        lastPos++;

        // Also stops when the reported range runs past the current list, such as after the list
        // shrank.
        if (lastPos <= 0 || lastPos > list.size()) {
            return;
        }

        Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);

        // subList is a view backed by the adapter's list, not a separate list.
        List<MemberItem> visibleList = list.subList(firstPos, lastPos);
        if (presenter != null) {
            presenter.queryPresence(visibleList);
        }

    }

    private void updateTitle() {
        if (toolbar != null) {
            // Example: with 12 members the title is the members string followed by "(12)".
            toolbar.setTitle(getString(StringRes.members_title) + "(" + memberCount + ")");
        }
    }

    @Override
    public void onPresenceUpdated(List<MemberItem> members) {
        if (adapter != null) {
            // Reload the whole list
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBinderRemoved() {
        FragmentNavigator.closeActivity(getActivity());
    }

    @Override
    public void onMembersLoaded(List<MemberItem> members) {
        // Results that arrive before onViewCreated has made the adapter are dropped.
        if (members == null || binder == null || adapter == null) {
            return;
        }

        this.memberCount = members.size();
        adapter.setItems(members);

        // Posted rather than called directly, so the visible range is read on a later turn of the
        // UI thread's message queue, after the new items have been handed over.
        recyclerView.post(() -> queryPresenceLater());

        updateTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here and must carry the "UserBinderVO" parcel; a missing
        // restart flag leaves isRestart false.
        if (getArguments().containsKey("start_meet_is_restart_flag")) {
            isRestart = getArguments().getBoolean("start_meet_is_restart_flag");
        }
        final Bundle bundle = getArguments();
        final UserBinderVO userBinderVO = ParcelUtil.unwrap(bundle.getParcelable("UserBinderVO"));
        presenter = new MembersPresenterImpl();
        binder = userBinderVO.toUserBinder();
        // init must come before setRestartFlag and attach, since attach uses the services and
        // binder that init sets up.
        presenter.init(binder);
        presenter.setRestartFlag(isRestart);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_members, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(ViewIds2.members_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        recyclerView = view.findViewById(ViewIds2.members_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter has to exist before attach below, because onMembersLoaded returns early
        // without it.
        adapter = new MemberListAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // Only an idle list is queried, so a fling triggers a single presence request for
                // the rows it stops on.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryPresenceForVisible();
                }
            }
        });

        if (presenter != null) {
            presenter.attach(this);
        }
    }
}
