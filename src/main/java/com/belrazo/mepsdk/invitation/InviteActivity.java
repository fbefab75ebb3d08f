/*
 * Lets the user pick invitees through an embedded AddMembersFragment, then routes the chosen
 * contacts according to an integer invite type read from the launching intent. The static
 * factories build that intent: contacts are sorted by the runtime class of their payload into four
 * parcel-wrapped lists, and the email flag, private flag and type are added. onCreate reuses or
 * adds the fragment, gives it all intent extras as arguments, and registers this activity as its
 * result listener. onResult applies the board user cap for some types and returns the selection
 * through setResult for others. Any remaining type goes to handleInviteType, which may post a bus
 * event before finishing.
 */
package com.belrazo.mepsdk.invitation;

import parcel.ParcelUtil;

import base.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import bus.EventDispatcher;
import app.event.BusEvent;
import app.model2.User;
import app.model2.UserTeam;
import app.res.LayoutRes;
import app.res.ViewIds2;
import app.util2.FragmentHelper;
import app.util2.UserCapUtil;
import contacts2.AddMembersFragment;
import app.workflow.SearchResultHandler;

import invite.InvitePresenter;
import invite.InvitePresenterImpl;
import invite.InviteView;

import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;

import contact.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class InviteActivity extends BaseActivity implements View.OnClickListener, InviteView, SearchResultHandler.ResultListener {
    private InvitePresenter invitePresenter;
    private AddMembersFragment addMembersFragment = null;
    private SearchResultHandler membersPresenter;
    private boolean sessionUsersLimitEnabled = true;

    /**
     * Falls back to 0 when the intent has no extras or no "invite_type" key. onResult treats 0 as
     * a type that hands the selection back to the caller.
     */
    private int getInviteType() {
        if (getIntent().getExtras() == null) {
            return 0;
        }
        return getIntent().getExtras().getInt("invite_type", 0);
    }

    /**
     * Chains down to createFullIntent with null contacts, both flags false and type 0.
     */
    public static Intent createIntent(Context context) {
        return createIntentWithContacts(context, null);
    }

    public static Intent createIntentWithContacts(Context context, List<ContactInfo> contacts) {
        return createIntentWithOptions(context, contacts, false, false);
    }

    public static Intent createIntentWithContactsAndType(Context context, List<ContactInfo> contacts, int type) {
        return createFullIntent(context, contacts, false, false, type);
    }

    public static Intent createIntentWithOptions(Context context, List<ContactInfo> contacts, boolean enableEmail, boolean enablePrivate) {
        return createFullIntent(context, contacts, enableEmail, enablePrivate, 0);
    }

    public static Intent createFullIntent(Context context, List<ContactInfo> contacts, boolean enableEmail, boolean enablePrivate, int type) {
        Intent intent = new Intent(context, InviteActivity.class);
        // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK. An
        // Activity context keeps the new screen in the caller's task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        // With null or empty contacts none of the four "extra_invited_*" keys is written. Only the
        // two flags and the type reach the intent.
        if (contacts != null && !contacts.isEmpty()) {
            ArrayList<EntityVO> users = new ArrayList<>();
            ArrayList<GoogleContact> emails = new ArrayList<>();
            ArrayList<LocalContact> phones = new ArrayList<>();
            ArrayList<UserTeamVO> teams = new ArrayList<>();
            // Each entry is sorted by the runtime type of getObject(), and an object matching none
            // of the four checks is dropped. A User is reduced to its id and object id in a new
            // UserObjectVO, and a UserTeam is copied into a UserTeamVO. GoogleContact and
            // LocalContact objects are added as they are.
            for (ContactInfo info : contacts) {
                if (info.getObject() instanceof User) {
                    User user = (User) info.getObject();
                    UserObjectVO vo = new UserObjectVO();
                    vo.setItemId(user.getId());
                    vo.setObjectId(user.getObjectId());
                    users.add(vo);
                } else if (info.getObject() instanceof GoogleContact) {
                    GoogleContact contact = (GoogleContact) info.getObject();
                    emails.add(contact);
                } else if (info.getObject() instanceof LocalContact) {
                    LocalContact contact = (LocalContact) info.getObject();
                    phones.add(contact);
                } else if (info.getObject() instanceof UserTeam) {
                    UserTeamVO team = new UserTeamVO();
                    team.copyFrom((UserTeam) info.getObject());
                    teams.add(team);
                }
            }
            // All four lists are written even when empty. For example, one User contact yields a
            // one-element members list and three empty lists.
            bundle.putParcelable("extra_invited_members", ParcelUtil.wrap(users));
            bundle.putParcelable("extra_invited_emails", ParcelUtil.wrap(emails));
            bundle.putParcelable("extra_invited_phone_nums", ParcelUtil.wrap(phones));
            bundle.putParcelable("extra_invited_teams", ParcelUtil.wrap(teams));
        }
        bundle.putBoolean("invite_support_email", enableEmail);
        bundle.putBoolean("invite_enable_private_meeting", enablePrivate);
        intent.putExtras(bundle);
        // Put after putExtras so it lands in the same extras Bundle that getInviteType reads.
        intent.putExtra("invite_type", type);
        return intent;
    }

    @Override // View.OnClickListener
    public void onClick(View v) {
    }

    @Override // base.BaseActivity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_invite);
        Intent intent = getIntent();
        // Defaults to true when the key is absent. Only types 7, 22 and 23 in handleInviteType
        // consult this flag.
        this.sessionUsersLimitEnabled = intent.getExtras().getBoolean("session_users_limitation_enabled", true);
        // After recreation the fragment manager restores the fragment into its container. Looking
        // it up first prevents adding a second copy.
        this.addMembersFragment = (AddMembersFragment) FragmentHelper.findFragment(getSupportFragmentManager(), ViewIds2.add_members_container);
        if (this.addMembersFragment == null) {
            this.addMembersFragment = new AddMembersFragment();
            Bundle args = new Bundle();
            if (intent.getExtras() != null) {
                // The whole extras Bundle, including the invited lists and flags built by
                // createFullIntent, becomes the fragment's arguments.
                args.putAll(intent.getExtras());
            }
            FragmentHelper.addFragment(getSupportFragmentManager(), this.addMembersFragment, args, "AddMembersFragment", ViewIds2.add_members_container);
        }
        // The result listener is set on every creation, whether the fragment was restored or newly
        // added.
        this.membersPresenter = this.addMembersFragment;
        this.membersPresenter.setResultListener(this);
        // A fresh presenter per creation: it is started with null and only then has this view
        // attached.
        this.invitePresenter = new InvitePresenterImpl();
        this.invitePresenter.start(null);
        this.invitePresenter.attachView(this);
    }

    @Override // invite.InviteView
    public void setLoading(boolean inProgress) {
        if (inProgress) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    @Override // invite.InviteView
    public void showError(String errMsg) {
        // Forwards to BaseActivity's two-argument showError with 0 as the first argument.
        showError(0, errMsg);
    }

    @Override // base.BaseActivity
    public void onDestroy() {
        super.onDestroy();
    }

    @Override // app.workflow.SearchResultHandler.ResultListener
    public void onResult(List<ContactInfo> contactInfos, List<Object> contacts, int totalSize, Bundle args) {
        int inviteType = getInviteType();
        // These invite types are bound by the board user limit (0 means no limit)
        if (inviteType == 1
                || inviteType == 26
                || inviteType == 27
                || inviteType == 30) {
            // Checks the size reported by the fragment, not contactInfos.size(). For example, with
            // max 50, totalSize 51 shows the dialog and leaves the activity open with no result,
            // while 50 passes.
            long max = UserCapUtil.getBoardUsersMax();
            long selected = totalSize;
            if (selected > max && max != 0) {
                showLimitDialog(selected, max);
                return;
            }
        }
        // These invite types hand the selection back to the caller
        if (inviteType == 0
                || inviteType == 1
                || inviteType == 26
                || inviteType == 30
                || inviteType == 27
                || inviteType == 28
                || inviteType == 29
                || inviteType == 24) {
            // Several types here also passed the cap check above. The raw cast needs contactInfos
            // to be an ArrayList at runtime. Since args are added after the list, a "contacts" key
            // in args would replace it.
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("contacts", (ArrayList) contactInfos);
            if (args != null) {
                intent.putExtras(args);
            }
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        handleInviteType(inviteType, contactInfos, totalSize);
    }

    /**
     * For types 5, 7, 22 and 23 the session check receives totalSize - 1, so 10 selected passes 9.
     * A true result returns early and leaves the screen open. Type 5 posts an update event without
     * setResult, and type 21 posts an added event. Any other type just finishes, which leaves the
     * default RESULT_CANCELED.
     */
    public void handleInviteType(int type, List<ContactInfo> contacts, int totalSize) {
        if (type == 5) {
            if (UserCapUtil.checkSessionUsersLimit(true, totalSize - 1)) {
                return;
            }
            postContactsUpdated(contacts);
        } else if (type == 7
                || type == 22
                || type == 23) {
            // Unlike type 5, these types skip the session check when the launching intent disabled
            // it.
            if (sessionUsersLimitEnabled && UserCapUtil.checkSessionUsersLimit(true, totalSize - 1)) {
                return;
            }
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("contacts", (ArrayList) contacts);
            setResult(RESULT_OK, intent);
        } else if (type == 21) {
            postContactsAdded(contacts);
        }
        // Every path that did not return early closes the screen here.
        finish();
    }

    private void postContactsAdded(List<ContactInfo> contacts) {
        // The event carries the contact list and code 207 on the shared EventDispatcher.
        // postContactsUpdated below differs only in its code, 137.
        BusEvent actionEvent = new BusEvent(contacts, 207);
        EventDispatcher.getInstance().post(actionEvent);
    }

    private void postContactsUpdated(List<ContactInfo> contacts) {
        BusEvent actionEvent = new BusEvent(contacts, 137);
        EventDispatcher.getInstance().post(actionEvent);
    }

    private void showLimitDialog(long selectedSize, long maxSize) {
        // Narrows the selected count to int for the dialog and passes 0 as the last argument.
        UserCapUtil.showUsersLimitDialog(this, (int) selectedSize, maxSize, 0);
    }
}
