/*
 * Shows a user's profile or account screens as a stack of fragments in one container, choosing the
 * first fragment from the "user" extra and flags that the static factories set. Each fragment type
 * has a matching listener field. A callback either goes back through onBackPressed or adds another
 * fragment with addToBackStack. After each back-stack change, a listener registered in onCreate
 * and removed in onDestroy runs popFragmentsOrFinish. That method keeps only fragments with this
 * screen's tags, shows the top one and hides the one below, or finishes when none remain.
 */
package com.belrazo.mepsdk.profile;

import clientgroup.InternalAccountSettingsFragment;

import profile.edit.ProfileEditFragment;

import app.ooo.UserListFragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import app.res.AnimRes;
import app.res.StringRes;
import app.res.LayoutRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.util.Log;

import app.model2.Board;
import app.model2.BinderInfo;
import app.model2.User;

import parcel.ParcelUtil;

import app.util2.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileDetailsActivity extends BaseActivity {
    /**
     * Fragments are recognised by these tags in popFragmentsOrFinish. ACCOUNT_SETTINGS_TAG holds
     * MyClientProfileFragment's name and also labels InternalAccountSettingsFragment.
     * PROFILE_SETTINGS_TAG holds AccountSettingsFragment's name.
     */
    private static final String DETAILS_FRAGMENT_TAG = UserProfileFragment.class.getSimpleName();
    private static final String EXTERNAL_FRAGMENT_TAG = ProfileEditFragment.class.getSimpleName();
    private static final String ACCOUNT_SETTINGS_TAG = MyClientProfileFragment.class.getSimpleName();
    private static final String USER_LIST_FRAGMENT_TAG = UserListFragment.class.getSimpleName();
    private static final String PROFILE_SETTINGS_TAG = AccountSettingsFragment.class.getSimpleName();
    private static final String SECURITY_TAG = InternalProfileDetailFragment.class.getSimpleName();
    /**
     * Wired to MyClientProfileFragment. Up goes through onBackPressed. A back request stacks a new
     * AccountSettingsFragment, created with (false, true), without custom animations.
     */
    private final MyClientProfileFragment.NavigationListener accountSettingsListener = new MyClientProfileFragment.NavigationListener() {
        @Override // com.belrazo.mepsdk.profile.MyClientProfileFragment.NavigationListener
        public void onUpClicked() {
            ProfileDetailsActivity.this.onBackPressed();
        }

        @Override // com.belrazo.mepsdk.profile.MyClientProfileFragment.NavigationListener
        public void onBackRequested() {
            AccountSettingsFragment fragment = AccountSettingsFragment.newInstance(false, true);
            fragment.setListener(ProfileDetailsActivity.this.profileSettingsListener);
            ProfileDetailsActivity.this.getSupportFragmentManager().beginTransaction()
            .add(ViewIds2.profile_container, fragment, ProfileDetailsActivity.PROFILE_SETTINGS_TAG)
            .addToBackStack(null)
            .commit();
        }
    };
    /**
     * Wired to AccountSettingsFragment. Edit stacks a ProfileEditFragment whose callbacks go to
     * externalListener.
     */
    private final AccountSettingsFragment.AccountSettingsListener profileSettingsListener = new AccountSettingsFragment.AccountSettingsListener() {
        @Override // com.belrazo.mepsdk.profile.AccountSettingsFragment.AccountSettingsListener
        public void onBack() {
            ProfileDetailsActivity.this.onBackPressed();
        }

        @Override // com.belrazo.mepsdk.profile.AccountSettingsFragment.AccountSettingsListener
        public void onEditProfile() {
            ProfileEditFragment fragment = new ProfileEditFragment();
            fragment.setListener(ProfileDetailsActivity.this.externalListener);
            ProfileDetailsActivity.this.getSupportFragmentManager().beginTransaction()
            .add(ViewIds2.profile_container, fragment, ProfileDetailsActivity.EXTERNAL_FRAGMENT_TAG)
            .addToBackStack(null)
            .commit();
        }
    };
    /**
     * Wired to UserProfileFragment. Both additions use the same enter and exit animations for push
     * and pop.
     */
    private final UserProfileFragment.ProfileActionListener detailsListener = new UserProfileFragment.ProfileActionListener() {
        @Override // com.belrazo.mepsdk.profile.UserProfileFragment.ProfileActionListener
        public void onBackClick() {
            ProfileDetailsActivity.this.onBackPressed();
        }

        @Override // com.belrazo.mepsdk.profile.UserProfileFragment.ProfileActionListener
        public void onFabClick() {
            ProfileEditFragment fragment = new ProfileEditFragment();
            fragment.setListener(ProfileDetailsActivity.this.externalListener);
            FragmentTransaction transaction = ProfileDetailsActivity.this.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_enter, AnimRes.fragment_exit)
            .add(ViewIds2.profile_container, fragment, ProfileDetailsActivity.EXTERNAL_FRAGMENT_TAG)
            .addToBackStack(null)
            .commit();
        }

        @Override // com.belrazo.mepsdk.profile.UserProfileFragment.ProfileActionListener
        public void onShowAllClick() {
            UserListFragment fragment = new UserListFragment();
            fragment.setOnBackListener(ProfileDetailsActivity.this.contactEditListener);
            // The activity's own extras, including "user", become the list fragment's arguments.
            fragment.setArguments(ProfileDetailsActivity.this.getIntent().getExtras());
            FragmentTransaction transaction = ProfileDetailsActivity.this.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_enter, AnimRes.fragment_exit)
            .add(ViewIds2.profile_container, fragment, ProfileDetailsActivity.USER_LIST_FRAGMENT_TAG)
            .addToBackStack(null)
            .commit();
        }
    };
    /**
     * Wired to every ProfileEditFragment, whichever screen opened it.
     */
    private final ProfileEditFragment.ProfileEditListener externalListener = new ProfileEditFragment.ProfileEditListener() {
        @Override // profile.edit.ProfileEditFragment.ProfileEditListener
        public void onClose() {
            ProfileDetailsActivity.this.onBackPressed();
        }

        @Override // profile.edit.ProfileEditFragment.ProfileEditListener
        public void onProfileSaved() {
            View root = ProfileDetailsActivity.this.findViewById(android.R.id.content);
            // Without a content root the save passes with no toast.
            if (root == null) {
                return;
            }
            ToastUtil.show(root, StringRes.profile_saved, 0);
        }
    };
    private final InternalProfileDetailFragment.ProfileActionListener securityListener = new InternalProfileDetailFragment.ProfileActionListener() {
        @Override // com.belrazo.mepsdk.profile.InternalProfileDetailFragment.ProfileActionListener
        public void onBackClicked() {
            ProfileDetailsActivity.this.onBackPressed();
        }

        @Override // com.belrazo.mepsdk.profile.InternalProfileDetailFragment.ProfileActionListener
        public void onEditClicked() {
            ProfileEditFragment fragment = new ProfileEditFragment();
            fragment.setListener(ProfileDetailsActivity.this.externalListener);
            FragmentTransaction transaction = ProfileDetailsActivity.this.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_enter, AnimRes.fragment_exit)
            .add(ViewIds2.profile_container, fragment, ProfileDetailsActivity.EXTERNAL_FRAGMENT_TAG)
            .addToBackStack(null)
            .commit();
        }
    };
    private final UserListFragment.OnBackListener contactEditListener = new UserListFragment.OnBackListener() {
        @Override // app.ooo.UserListFragment.OnBackListener
        public void onBack() {
            ProfileDetailsActivity.this.onContactEditBack();
        }
    };
    /**
     * Fires on every back-stack change, including the adds made in onCreate and by the listeners,
     * not only on pops.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override // androidx.fragment.app.FragmentManager.OnBackStackChangedListener
        public void onBackStackChanged() {
            ProfileDetailsActivity.this.popFragmentsOrFinish();
        }
    };

    /**
     * The three flag factories build on createBaseIntent. "account_settings", "show_external" and
     * "from_account" steer onCreate only when the user is the signed-in user.
     */
    public static Intent createAccountSettingsIntent(Context context, User entity) {
        Intent intent = createBaseIntent(context, entity);
        intent.putExtra("account_settings", true);
        return intent;
    }

    public static Intent createExternalIntent(Context context, User entity) {
        Intent intent = createBaseIntent(context, entity);
        intent.putExtra("show_external", true);
        return intent;
    }

    public static Intent createFromAccountIntent(Context context, User entity, boolean enterChangePassword) {
        Intent intent = createBaseIntent(context, entity);
        // "hide_change_password" is read only where a UserProfileFragment is built, and defaults
        // to true there.
        intent.putExtra("hide_change_password", enterChangePassword);
        intent.putExtra("from_account", true);
        return intent;
    }

    // True for tags that belong to none of this screen's fragments
    private static boolean isPopableTag(String tag) {
        // A null tag fails every equals call here and returns true, so untagged fragments are
        // dropped as well.
        if (DETAILS_FRAGMENT_TAG.equals(tag)) {
            return false;
        } else if (ACCOUNT_SETTINGS_TAG.equals(tag)) {
            return false;
        } else if (USER_LIST_FRAGMENT_TAG.equals(tag)) {
            return false;
        } else if (EXTERNAL_FRAGMENT_TAG.equals(tag)) {
            return false;
        } else if (SECURITY_TAG.equals(tag)) {
            return false;
        } else if (PROFILE_SETTINGS_TAG.equals(tag)) {
            return false;
        } else {
            return true;
        }
    }

    private void onContactEditBack() {
        onBackPressed();
    }

    /**
     * Works on a copy so removing entries never touches the manager's own list. For example, tags
     * [details, edit] show edit and hide details, and after a pop [details] just shows details. An
     * empty list finishes the activity.
     */
    private void popFragmentsOrFinish() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = new ArrayList<>(fragmentManager.getFragments());
        Iterator<Fragment> iterator = fragments.iterator();
        while (iterator.hasNext()) {
            if (isPopableTag(iterator.next().getTag())) {
                iterator.remove();
            }
        }
        int size = fragments.size();
        if (size == 0) {
            finish();
        } else {
            Fragment current = fragments.get(size - 1);
            if (size > 1) {
                FragmentTransaction transaction = fragmentManager.beginTransaction().show(current);
                // Only the fragment directly below is hidden; any older ones keep their current
                // visibility.
                transaction.hide(fragments.get(size - 2)).commit();
                return;
            }
            fragmentManager.beginTransaction().show(current).commit();
        }
    }

    private Fragment createClientAccountSettingsFragment() {
        Log.d("ProfileDetailsActivity", "createClientAcctSettings: ");
        // The client fragment gets accountSettingsListener. The internal one below is returned
        // with no listener.
        MyClientProfileFragment fragment = new MyClientProfileFragment();
        fragment.setNavigationListener(this.accountSettingsListener);
        return fragment;
    }

    private Fragment createInternalAccountSettingsFragment() {
        Log.d("ProfileDetailsActivity", "createInternalAcctSettings: ");
        return new InternalAccountSettingsFragment();
    }

    /**
     * A BinderInfo entity is stored as a UserRelationVO and any other User as a UserObjectVO, both
     * under "user". onCreate reverses this by checking for UserRelationVO.
     */
    public static Intent createBaseIntent(Context context, User entity) {
        Intent intent = new Intent(context, ProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        if (entity instanceof BinderInfo) {
            UserRelationVO userRelationVO = new UserRelationVO();
            userRelationVO.copyFrom((BinderInfo) entity);
            bundle.putParcelable("user", ParcelUtil.wrap(userRelationVO));
        } else {
            UserObjectVO userObjectVO = new UserObjectVO();
            userObjectVO.copyFrom(entity);
            bundle.putParcelable("user", ParcelUtil.wrap(userObjectVO));
        }
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent createBinderIntent(Context context, User entity, Board board, boolean hideChatMeet, boolean hideEdit) {
        Intent intent = createBaseIntent(context, entity);
        // The board is optional. When present it is read only in onCreate's branch for other
        // users.
        if (board != null) {
            BinderObjectVO binderObjectVO = BinderObjectVO.from(board);
            intent.putExtra("BinderObjectVO", ParcelUtil.wrap(binderObjectVO));
        }
        intent.putExtra("hide_chat_meet", hideChatMeet);
        intent.putExtra("hide_edit_button", hideEdit);
        return intent;
    }

    /**
     * The parameter value is stored under "hide_chat_meet". "hide_change_password" stays unset, so
     * onCreate reads its default of true.
     */
    public static Intent createChatMeetIntent(Context context, User entity, boolean hideChangePassword) {
        Intent intent = createBaseIntent(context, entity);
        intent.putExtra("hide_chat_meet", hideChangePassword);
        return intent;
    }

    public static Intent createChatMeetEditIntent(Context context, User entity, boolean hideChangePassword, boolean hideEdit) {
        Intent intent = createBaseIntent(context, entity);
        intent.putExtra("hide_chat_meet", hideChangePassword);
        intent.putExtra("hide_edit_button", hideEdit);
        return intent;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Every initial fragment is added with addToBackStack, so one entry means only the first
        // screen is left. Finishing then avoids popping to an empty container. With three entries
        // one is popped, and backStackListener re-shows the new top.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            fragmentManager.popBackStack();
        }
    }

    @Override // base.BaseActivity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_profile_details);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Registered before the transactions below, so their commits also trigger
        // popFragmentsOrFinish.
        fragmentManager.addOnBackStackChangedListener(this.backStackListener);
        // The listener fields are inner objects bound to this instance, so restored fragments are
        // pointed at the current activity's listeners.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof MyClientProfileFragment) {
                    ((MyClientProfileFragment) fragment).setNavigationListener(this.accountSettingsListener);
                } else if (fragment instanceof ProfileEditFragment) {
                    ((ProfileEditFragment) fragment).setListener(this.externalListener);
                } else if (fragment instanceof UserListFragment) {
                    ((UserListFragment) fragment).setOnBackListener(this.contactEditListener);
                } else if (fragment instanceof UserProfileFragment) {
                    ((UserProfileFragment) fragment).setListener(this.detailsListener);
                } else if (fragment instanceof InternalProfileDetailFragment) {
                    ((InternalProfileDetailFragment) fragment).setListener(this.securityListener);
                } else if (fragment instanceof AccountSettingsFragment) {
                    ((AccountSettingsFragment) fragment).setListener(this.profileSettingsListener);
                }
            }
        }
        // The container is empty only on first creation. A restored stack is kept as it is.
        if (fragmentManager.findFragmentById(ViewIds2.profile_container) == null) {
            Bundle arguments = getIntent().getExtras();
            // Without extras or a "user" key nothing is added, and nothing in this method finishes
            // the activity.
            if (arguments != null && arguments.containsKey("user")) {
                Object data = ParcelUtil.unwrap(arguments.getParcelable("user"));
                if (data == null) {
                    return;
                }
                boolean external = arguments.getBoolean("show_external", false);
                boolean settings = arguments.getBoolean("account_settings", false);
                User entity;
                // Anything that is not a UserRelationVO is cast to UserObjectVO.
                if (data instanceof UserRelationVO) {
                    entity = ((UserRelationVO) data).toUserRelation();
                } else {
                    entity = ((UserObjectVO) data).toUserObject();
                }
                // For the signed-in user the checks run in order: from_account, show_external,
                // account_settings, internal user, client user, then the plain details view. For
                // example, a client user with both show_external and account_settings set takes
                // the show_external branch.
                if (entity.isMyself()) {
                    boolean fromAccountDetail = arguments.getBoolean("from_account", false);
                    if (fromAccountDetail) {
                        InternalProfileDetailFragment securityFragment = InternalProfileDetailFragment.newInstance(false, true);
                        securityFragment.setListener(this.securityListener);
                        getSupportFragmentManager().beginTransaction().add(ViewIds2.profile_container, securityFragment, SECURITY_TAG).addToBackStack(null).commit();
                    } else if (external) {
                        Fragment settingsFragment = createClientAccountSettingsFragment();
                        getSupportFragmentManager().beginTransaction().add(ViewIds2.profile_container, settingsFragment, ACCOUNT_SETTINGS_TAG).addToBackStack(null).commit();
                    } else if (settings) {
                        // An InternalAccountSettingsFragment reaches the container with no
                        // listener but still carries ACCOUNT_SETTINGS_TAG, so popFragmentsOrFinish
                        // keeps it.
                        Fragment settingsFragment = entity.isClientUser() ? createClientAccountSettingsFragment() : createInternalAccountSettingsFragment();
                        getSupportFragmentManager().beginTransaction().add(ViewIds2.profile_container, settingsFragment, ACCOUNT_SETTINGS_TAG).addToBackStack(null).commit();
                    } else if (entity.isInternalUser()) {
                        InternalProfileDetailFragment securityFragment = InternalProfileDetailFragment.newInstance(true);
                        securityFragment.setListener(this.securityListener);
                        getSupportFragmentManager().beginTransaction().add(ViewIds2.profile_container, securityFragment, SECURITY_TAG).addToBackStack(null).commit();
                    } else if (entity.isClientUser()) {
                        AccountSettingsFragment settingsFragment = AccountSettingsFragment.newInstance(true);
                        settingsFragment.setListener(this.profileSettingsListener);
                        getSupportFragmentManager().beginTransaction().add(ViewIds2.profile_container, settingsFragment, PROFILE_SETTINGS_TAG).addToBackStack(null).commit();
                    } else {
                        boolean hideChatMeet = arguments.getBoolean("hide_chat_meet", false);
                        boolean hideEdit = arguments.getBoolean("hide_edit_button", false);
                        // A signed-in user who is neither internal nor client gets the details
                        // view with no board.
                        UserProfileFragment profileFragment = UserProfileFragment.newInstance(entity, null, hideChatMeet, hideEdit, arguments.getBoolean("hide_change_password", true));
                        profileFragment.setListener(this.detailsListener);
                        getSupportFragmentManager().beginTransaction().add(ViewIds2.profile_container, profileFragment, DETAILS_FRAGMENT_TAG).addToBackStack(null).commit();
                    }
                } else {
                    boolean hide_chat_meet = arguments.getBoolean("hide_chat_meet", false);
                    boolean hiede_edit = arguments.getBoolean("hide_edit_button", false);
                    boolean hide_change_password = arguments.getBoolean("hide_change_password", true);
                    // Other users always get the details view. The board comes from
                    // "BinderObjectVO" when present, and the cast needs the unwrapped value to be
                    // a BinderObjectVO.
                    UserProfileFragment profileFragment = UserProfileFragment.newInstance(entity,
                            arguments.containsKey("BinderObjectVO")
                            ? ((BinderObjectVO) ParcelUtil.unwrap(arguments.getParcelable("BinderObjectVO"))).toBinderObject()
                            : null, hide_chat_meet, hiede_edit, hide_change_password);
                    profileFragment.setListener(this.detailsListener);
                    getSupportFragmentManager().beginTransaction().add(ViewIds2.profile_container, profileFragment, DETAILS_FRAGMENT_TAG).addToBackStack(null).commit();
                }
            }
        }
    }

    @Override // base.BaseActivity
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener object that this instance registered in onCreate.
        getSupportFragmentManager().removeOnBackStackChangedListener(this.backStackListener);
    }
}
