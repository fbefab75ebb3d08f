/*
 * Shows a team or client-group profile in a fragment container. Three factory methods build the
 * same intent shape: a UserTeamVO copy under "UserTeamVO" plus the "key_can_open_client_profile"
 * flag. createIntentWithBinderObject also adds a BinderObjectVO copy of the board, and
 * createMeetProfileIntent sets "key_open_client_profile_from_meet" to true. On a fresh start only,
 * onCreate picks ClientGroupProfileFragment for group type 20 and TeamDetailFragment otherwise,
 * passing all intent extras as arguments. Back handling treats a single back-stack entry as the
 * last screen and finishes.
 */
package com.belrazo.mepsdk.contact;

import parcel.ParcelUtil;

import app.clientgroup.ClientGroupProfileFragment;

import base.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.res.LayoutRes;
import sdk.ViewIds;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;

import contacts.TeamDetailFragment;

import app.model2.UserTeam;
import app.model2.Board;

public class TeamProfileDetailsActivity extends BaseActivity {

    /**
     * The tag comes from TeamDetailFragment's simple name and is used even when the client-group
     * fragment is added.
     */
    private static final String TAG = TeamDetailFragment.class.getSimpleName();

    public static Intent createIntentWithBinderObject(Context context, UserTeam userTeam, Board board, boolean canOpenClientProfile) {
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        UserTeamVO teamVO = new UserTeamVO();
        teamVO.copyFrom(userTeam);
        bundle.putParcelable("UserTeamVO", ParcelUtil.wrap(teamVO));
        BinderObjectVO boardVO = new BinderObjectVO();
        boardVO.copyFrom(board);
        // The board is copied into a BinderObjectVO and wrapped, in the same way as the team.
        bundle.putParcelable("BinderObjectVO", ParcelUtil.wrap(boardVO));
        bundle.putBoolean("key_can_open_client_profile", canOpenClientProfile);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent createUserIntent(Context context, UserTeam userTeam, boolean canOpenClientProfile) {
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        UserTeamVO teamVO = new UserTeamVO();
        teamVO.copyFrom(userTeam);
        bundle.putParcelable("UserTeamVO", ParcelUtil.wrap(teamVO));
        bundle.putBoolean("key_can_open_client_profile", canOpenClientProfile);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent createMeetProfileIntent(Context context, UserTeam userTeam, boolean canOpenClientProfile) {
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        UserTeamVO teamVO = new UserTeamVO();
        teamVO.copyFrom(userTeam);
        bundle.putParcelable("UserTeamVO", ParcelUtil.wrap(teamVO));
        bundle.putBoolean("key_can_open_client_profile", canOpenClientProfile);
        // Differs from createUserIntent only by this extra flag.
        bundle.putBoolean("key_open_client_profile_from_meet", true);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // One entry finishes the activity; more than one pops the top fragment.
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

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(ViewIds.fragmentContainer);
        if (fragment == null) {
            // A missing or non-matching extra makes teamVO null, which falls through to
            // TeamDetailFragment.
            UserTeamVO teamVO = ParcelUtil.unwrap(getIntent().getParcelableExtra("UserTeamVO"));
            if (teamVO != null && teamVO.toUserTeam().getGroupType() == 20) {
                fragment = new ClientGroupProfileFragment();
            } else {
                fragment = new TeamDetailFragment();
            }

            // The fragment receives the whole extras bundle, so it sees every key set by whichever
            // factory built the intent.
            fragment.setArguments(getIntent().getExtras());

            FragmentTransaction ft = fm.beginTransaction();
            // Adding to the back stack makes the count one, which onBackPressed treats as the last
            // screen.
            ft.add(ViewIds.fragmentContainer, fragment, TAG).addToBackStack(null).commit();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
