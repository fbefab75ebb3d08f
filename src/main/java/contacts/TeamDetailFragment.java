/*
 * Shows a team's detail screen: a header with cover, name, description and member count, the
 * member list, and up to five recent binders. onCreate builds the presenter from the team passed
 * in the arguments. onViewCreated binds every view and attaches this fragment to the presenter
 * last; the presenter then fills the screen through the TeamView methods. Taps open a member's
 * profile, push a WorkflowAttachment from the add row, open a chat for a binder, or push a
 * UserListFragment when the more text is tapped. Both pushed fragments are added to container kk
 * with a back-stack entry.
 */
package contacts;

import app.ooo.UserListAdapter;
import app.ooo.UserListFragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.GroupMember;
import app.model2.UserBinder;
import app.model2.UserTeam;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.PluralsRes;
import app.res.StringRes;
import app.res.ViewIds2;

import parcel.ParcelUtil;
import core.AppContext;
import mvp.MvpFragment;

import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import java.util.List;

public class TeamDetailFragment extends MvpFragment<TeamListPresenter2> implements TeamView, View.OnClickListener {
    private RecyclerView itemsList;
    private RecyclerView membersList;
    private TextView memberCountView; //member count;
    private MXCoverView coverView;
    private TextView nameView;
    private TextView descriptionView;
    private TextView membersTitleView;
    private UserTeam team;
    private UserListAdapter itemAdapter;
    private TeamMemberAdapter memberAdapter;
    private View emptyMembersView;
    private TextView moreView;
    private TextView adminHintView;
    private View descriptionContainer;
    private View moreContainer;
    private TextView emptyItemsView;

    /**
     * An empty list shows the empty view. Otherwise the adapter takes the list, and for admins
     * appends its add row to this same list. The title shows totalCount, not the list size.
     */
    @Override
    public void showMembers(List<GroupMember> members, boolean isAdmin, int totalCount) {
        if (members.isEmpty()) {
            emptyMembersView.setVisibility(View.VISIBLE);
            membersList.setVisibility(View.GONE);
        } else {
            emptyMembersView.setVisibility(View.GONE);
            membersList.setVisibility(View.VISIBLE);

            memberAdapter.setItems(members, isAdmin);
            memberAdapter.notifyDataSetChanged();
        }

        membersTitleView.setText(getString(StringRes.Ph, totalCount));
    }

    /**
     * Ignores the argument and rebinds whatever items the adapter already holds.
     */
    @Override
    public void refreshMembers(List<GroupMember> members) {
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void showRecentItems(List<UserBinder> items) {
        // A null or empty list shows the empty view and hides the list; the adapter keeps its
        // previous users.
        if (items != null && !items.isEmpty()) {
            if (emptyItemsView != null) {
                emptyItemsView.setVisibility(View.GONE);
            }
            itemsList.setVisibility(View.VISIBLE);
            // Example: 8 binders show the first five rows plus the more text formatted with 8.
            // Exactly five show all five rows and hide the more row.
            if (items.size() > 5) {
                itemAdapter.setUsers(items.subList(0, 5));
                if (moreView != null) {
                    moreView.setText(AppContext.getFormattedString(StringRes.mw, items.size()));
                }
                if (moreContainer != null) {
                    moreContainer.setVisibility(View.VISIBLE);
                }
            } else {
                itemAdapter.setUsers(items);
                if (moreContainer != null) {
                    moreContainer.setVisibility(View.GONE);
                }
            }


            itemAdapter.notifyDataSetChanged();
        } else {
            if (emptyItemsView != null) {
                emptyItemsView.setVisibility(View.VISIBLE);
            }
            itemsList.setVisibility(View.GONE);
            if (moreContainer != null) {
                moreContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showTeamInfo(UserTeam team) {
        // Kept so a later tap on the more text can pass the team on to UserListFragment.
        this.team = team;
        if (coverView != null) {
            ParticipantViewBinder.showResourceCover(coverView, team);
        }
        if (nameView != null) {
            nameView.setText(team.getGroupName());
        }
        // TextUtils.isEmpty treats null and "" alike, so either one hides the whole description
        // container.
        if (TextUtils.isEmpty(team.getDescription())) {
            if (descriptionContainer != null) {
                descriptionContainer.setVisibility(View.GONE);
            }
        } else {
            if (descriptionContainer != null) {
                descriptionContainer.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
                descriptionView.setText(team.getDescription());
            }
        }
        // Group type 20 picks PluralsRes.f and any other type picks PluralsRes.o. The member count
        // is passed both as the plural quantity and as the format argument.
        if (memberCountView != null) {
            memberCountView.setText(getResources().getQuantityString(
                    team.getGroupType() == 20 ?
                            PluralsRes.f : PluralsRes.o, team.getMemberCount(), team.getMemberCount()));
        }
    }

    @Override
    public void onClick(View view) {
        // Only the more text registers this listener. It pushes a UserListFragment holding the
        // team as a parcel-wrapped UserTeamVO, under the VO's simple class name, the same key
        // onCreate reads.
        if (view.getId() == ViewIds2.mK) {
            UserListFragment fragment = new UserListFragment();
            Bundle b = new Bundle();
            UserTeamVO vo = new UserTeamVO();
            vo.copyFrom(team);
            b.putParcelable(UserTeamVO.class.getSimpleName(), ParcelUtil.wrap(vo));
            fragment.setArguments(b);
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(ViewIds2.kk, fragment, UserListFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Opens a chat for the tapped binder through OpenChat; the row view is not used.
     */
    private void openItem(View view, UserBinder item) {
        OpenChat action = new OpenChat(requireActivity(), null);
        action.open(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without that argument the presenter is initialised with a null team.
        UserTeam team = null;
        if (getArguments().containsKey(UserTeamVO.class.getSimpleName())) {
            team = ((UserTeamVO) ParcelUtil.unwrap(getArguments().getParcelable(UserTeamVO.class.getSimpleName()))).toUserTeam();
        }

        // Created here so it exists before onViewCreated asks isTempTeam and isSharable.
        presenter = new TeamListPresenter2();
        presenter.init(team);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.i9, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            requireActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) requireActivity();

        Toolbar toolbar = view.findViewById(ViewIds2.Ly);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // The options menu is requested only when an action bar exists; its home item then
                // goes back through onOptionsItemSelected.
                setHasOptionsMenu(true);
            }
        }

        emptyMembersView = view.findViewById(ViewIds2.Xj);
        descriptionContainer = view.findViewById(ViewIds2.Oj);
        coverView = view.findViewById(ViewIds2.Hy);
        nameView = view.findViewById(ViewIds2.Ky);
        memberCountView = view.findViewById(ViewIds2.Iy);
        // Drawables are cleared first, so only a sharable temp team gets the start icon below.
        memberCountView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        descriptionView = view.findViewById(ViewIds2.Jy);

        membersTitleView = view.findViewById(ViewIds2.nF);
        // Shows a count of 0 until showMembers reports the real total.
        membersTitleView.setText(getString(StringRes.Ph, 0));

        adminHintView = view.findViewById(ViewIds2.qF);
        View st_resource = view.findViewById(ViewIds2.zw);
        View st_note = view.findViewById(ViewIds2.e9);

        // A temp team shows the admin hint and hides the resource and note sections; any other
        // team does the reverse.
        if (presenter.isTempTeam()) {
            adminHintView.setVisibility(View.VISIBLE);
            st_resource.setVisibility(View.GONE);
            st_note.setVisibility(View.GONE);

            if (presenter.isSharable()) {
                memberCountView.setCompoundDrawablesRelativeWithIntrinsicBounds(DrawableIds.f2, 0, 0, 0);
            }
        } else {
            adminHintView.setVisibility(View.GONE);
            st_resource.setVisibility(View.VISIBLE);
            st_note.setVisibility(View.VISIBLE);
        }

        membersList = view.findViewById(ViewIds2.Rt);
        membersList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        memberAdapter = new TeamMemberAdapter(requireActivity(), new TeamMemberAdapter.MemberListener() {
                    @Override
                    public void onMemberClicked(GroupMember groupMember) {
                        if (groupMember != null) {
                            startActivity(ProfileDetailsActivity.createChatMeetEditIntent(requireActivity(), groupMember, true, true));
                        }
                    }

                    @Override
                    public void onAddClicked() {
                        // The attachment fragment gets this fragment's own arguments, so it sees
                        // the same team VO.
                        WorkflowAttachment attachment = new WorkflowAttachment();
                        attachment.setArguments(getArguments());
                        requireActivity().getSupportFragmentManager().beginTransaction().add(ViewIds2.kk, attachment, WorkflowAttachment.TAG).addToBackStack(null).commit();
                    }
                }
        );

        membersList.setAdapter(memberAdapter);

        itemsList = view.findViewById(ViewIds2.ww);
        itemsList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        itemAdapter = new UserListAdapter((itemView, item) -> openItem(itemView, item));
        itemsList.setAdapter(itemAdapter);
        moreView = view.findViewById(ViewIds2.mK);
        moreView.setOnClickListener(this);

        emptyItemsView = view.findViewById(ViewIds2.Ea);
        moreContainer = view.findViewById(ViewIds2.nK);

        // Attached last so every view field is set before any presenter callback reaches
        // showMembers, showRecentItems or showTeamInfo.
        presenter.attachView(this);
    }

}
