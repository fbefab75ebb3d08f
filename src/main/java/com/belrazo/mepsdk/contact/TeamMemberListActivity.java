/*
 * Shows a team's member list in a fragment container. createIntent stores a copy of the UserTeam
 * as a UserTeamVO under "UserTeamVO" and sets "key_can_open_client_profile" to false. On a fresh
 * start, onCreate picks ClientGroupMemberListFragment when the team's group type is 20, first
 * preloading members through an activity-scoped ClientGroupProfileViewModel. For any other group
 * type, or a missing team, it uses TeamMemberFragment. The chosen fragment is added to the back
 * stack. onBackPressed finishes the activity when one entry or fewer remains, so the container is
 * never left empty.
 */
package com.belrazo.mepsdk.contact;

import parcel.ParcelUtil;

import app.clientgroup.ClientGroupMemberListFragment;
import app.clientgroup.ClientGroupProfileViewModel;

import base.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.res.LayoutRes;
import sdk.ViewIds;

import com.belrazo.binder.ui.vo.UserTeamVO;

import contacts.TeamMemberFragment;

import app.model2.UserTeam;

public class TeamMemberListActivity extends BaseActivity {

    private static final String TAG = "TeamMemberListActivity";

    public static Intent createIntent(Context context, UserTeam userTeam) {
        Intent intent = new Intent(context, TeamMemberListActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        UserTeamVO teamVO = new UserTeamVO();
        teamVO.copyFrom(userTeam);

        bundle.putParcelable("UserTeamVO", ParcelUtil.wrap(teamVO));
        bundle.putBoolean("key_can_open_client_profile", false);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // With one entry the activity finishes; with two, the top fragment is popped.
        if (fm.getBackStackEntryCount() <= 1) {
            this.finish();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activityTeamContainer);

        setTitle("");

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(ViewIds.fragmentContainer);
        // Only a fresh start builds a fragment; after recreation the restored one is kept.
        if (fragment == null) {
            Bundle args = getIntent().getExtras();
            UserTeamVO teamVO = ParcelUtil.unwrap(getIntent().getParcelableExtra("UserTeamVO"));
            if (teamVO != null && teamVO.toUserTeam().getGroupType() == 20) {
                fragment = new ClientGroupMemberListFragment();
                // setPaused(true) is applied before loadMembers starts loading the team's members.
                ClientGroupProfileViewModel clientGroupProfileViewModel = (new ViewModelProvider(this)).get(ClientGroupProfileViewModel.class);
                clientGroupProfileViewModel.setPaused(true);
                clientGroupProfileViewModel.loadMembers(teamVO.toUserTeam());
            } else {
                fragment = new TeamMemberFragment();
                // Both flags are written into the intent's extras bundle, which then becomes the
                // fragment's arguments.
                args.putBoolean("arg_is_show_manager_view", false);
                args.putBoolean("arg_can_open_user_profile", false);
                fragment.setArguments(args);
            }

            fragment.setArguments(args);

            FragmentTransaction ft = fm.beginTransaction();
            // The back-stack entry brings the count to one, which onBackPressed treats as the last
            // screen.
            ft.add(ViewIds.fragmentContainer, fragment, TAG).addToBackStack(null).commit();
        }

    }
}
