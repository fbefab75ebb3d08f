/*
 * Shows a team's members in a RecyclerView, driven by a TeamListPresenter2. onCreate reads the two
 * flags and the team from the arguments, then creates the presenter and gives it the team.
 * onCreateView builds the list and its adapter. onViewCreated then attaches this fragment, so the
 * presenter can call the TeamView methods below. The order matters: the presenter must exist
 * before attachView, and the adapter must exist before any showMembers call.
 */
package contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.GroupMember;
import app.model2.UserBinder;
import app.model2.UserTeam;
import parcel.ParcelUtil;
import mvp.MvpFragment;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;

import java.util.List;

/**
 * The member list of a team (TeamMemberListActivity, every group type but client groups). The team
 * comes as the UserTeamVO argument; arg_is_show_manager_view shows the add row for admins and
 * arg_can_open_user_profile lets a tap open the member's profile. TeamListPresenter2 loads the
 * members.
 */
public class TeamMemberFragment extends MvpFragment<TeamListPresenter2> implements TeamView {

    private TeamMemberAdapter memberAdapter;
    private boolean showManagerView;
    private boolean canOpenUserProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // team stays null when there are no arguments, when the "UserTeamVO" key is absent, or
        // when unwrapping gives null; init then receives null.
        UserTeam team = null;
        Bundle args = getArguments();
        if (args != null) {
            showManagerView = args.getBoolean("arg_is_show_manager_view", false);
            canOpenUserProfile = args.getBoolean("arg_can_open_user_profile", false);
            if (args.containsKey(UserTeamVO.class.getSimpleName())) {
                UserTeamVO teamVO = (UserTeamVO) ParcelUtil.unwrap(args.getParcelable(UserTeamVO.class.getSimpleName()));
                if (teamVO != null) {
                    team = teamVO.toUserTeam();
                }
            }
        }
        // Created here rather than in onCreateView, so onViewCreated always finds a presenter to
        // attach to.
        presenter = new TeamListPresenter2();
        presenter.init(team);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        memberAdapter = new TeamMemberAdapter(inflater.getContext(), new TeamMemberAdapter.MemberListener() {
            @Override
            public void onMemberClicked(GroupMember groupMember) {
                // A null member is ignored, and when arg_can_open_user_profile was false a tap
                // does nothing at all.
                if (groupMember != null && canOpenUserProfile) {
                    startActivity(ProfileDetailsActivity.createChatMeetEditIntent(requireActivity(), groupMember, true, true));
                }
            }

            @Override
            public void onAddClicked() {
            }
        });
        list.setAdapter(memberAdapter);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached only after onCreateView has built memberAdapter, so a showMembers call arriving
        // from here on finds the adapter set.
        presenter.attachView(this);
    }

    @Override
    public void showMembers(List<GroupMember> members, boolean isAdmin, int totalCount) {
        // The add row needs both conditions: for example, a manager view for a user who is not
        // admin gets no add row. totalCount plays no part.
        memberAdapter.setItems(members, showManagerView && isAdmin);
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshMembers(List<GroupMember> members) {
        // Only redraws the rows from the items the adapter already holds; the list passed in is
        // not handed to the adapter.
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void showRecentItems(List<UserBinder> items) {
    }

    @Override
    public void showTeamInfo(UserTeam team) {
    }
}
