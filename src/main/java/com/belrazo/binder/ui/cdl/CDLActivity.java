/*
 * Lets the user pick which of the current org's distribution-list roles a member holds. onCreate
 * copies the org's roles into roles and shows their names as a multiple-choice list, so a list
 * position and an index into roles always name the same role. checkMemberRoles then ticks the
 * member's current roles once the member has loaded. save() reads the ticked positions back
 * through that same index, sends their role ids and, on success, returns RESULT_OK and closes. On
 * an error from either call the screen only logs it and stays open.
 */
package com.belrazo.binder.ui.cdl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.interactor.BizGroupInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.GroupMember;
import app.model2.GroupRole;
import app.workspace.MepCoreManager;

/**
 * The client distribution list roles of a member (UserProfileFragment's roles row): the org's
 * roles, the member's own checked; "save" sends the checked ones (UPDATE_MEMBER_DISTRIBUTION_LIST)
 * and ends with RESULT_OK.
 */
public class CDLActivity extends AppCompatActivity {
    private static final String TAG = "CDLActivity";
    private static final String EXTRA_USER_ID = "user_id";

    private final List<GroupRole> roles = new ArrayList<>();
    private ListView listView;
    private String userId;

    /**
     * The caller passes the member's user id. Without one, checkMemberRoles returns at once and
     * the list opens with nothing ticked.
     */
    public static Intent createIntent(Context context, String userId) {
        Intent intent = new Intent(context, CDLActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent().getStringExtra(EXTRA_USER_ID);
        // Filled once here. The adapter, checkMemberRoles and save all index into this list, so
        // its order must not change while the screen is open.
        roles.addAll(MepCoreManager.getInstance().getGroupManager().getCurrentOrg().getOrgDistributionList());
        List<String> names = new ArrayList<>();
        for (GroupRole role : roles) {
            names.add(role.getName());
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // A height of 0 with weight 1 lets the list take all the space left above the save button.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button save = new Button(this);
        save.setText(R.string.save);
        save.setOnClickListener(v -> save());
        root.addView(save);
        setContentView(root);
        checkMemberRoles();
    }

    /** The member's roles are checked once the member is loaded. */
    private void checkMemberRoles() {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        new BizGroupInteractorImpl().queryBizGroupMemberByUserId2(userId, new ResultCallback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember member) {
                // A lookup that answers after the screen has started finishing leaves the list
                // untouched.
                if (member == null || isFinishing()) {
                    return;
                }
                List<String> memberRoleIds = new ArrayList<>();
                for (GroupRole role : member.getGroupRoles()) {
                    memberRoleIds.add(role.getId());
                }
                // Matching uses getId(), while save sends getRoleId(). For example, a member
                // holding roles with ids A and C ticks positions 0 and 2 of the list A, B, C.
                for (int i = 0; i < roles.size(); i++) {
                    listView.setItemChecked(i, memberRoleIds.contains(roles.get(i).getId()));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "member not loaded, code={}, msg={}", errorCode, message);
            }
        });
    }

    private void save() {
        List<Integer> roleIds = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < roles.size(); i++) {
            // A position that was never ticked is absent from the array and reads as false.
            if (checked.get(i)) {
                roleIds.add(roles.get(i).getRoleId());
            }
        }
        new BizGroupInteractorImpl().updateGroupMemberCDLs(roleIds, userId, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "roles not saved, code={}, msg={}", errorCode, message);
            }
        });
    }
}
