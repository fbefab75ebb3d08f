/*
 * Runs an invite screen for a client or an internal user, or for adding a member from a
 * conversation, hosting one SendInvitationFragment in a single-page pager. Static builders encode
 * the launch mode as boolean extras. onCreate turns those extras into flags and view-model
 * settings. Property callbacks and LiveData observers on the shared activity-scoped view model
 * keep the Invite and Next menu items in step with the form. Its invite state drives the progress
 * view, the error dialog with retry, or the success path, where onInviteSuccess picks one ending
 * from the flags. closeInvitation posts a bus event and a local close broadcast that finishes
 * every live instance of this activity.
 */
package com.belrazo.mepsdk.provision;

import base.BaseActivity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Observable;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import app.res.AppRegistry;
import app.res.ColorRes;
import sdk.IntegerRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.res.ViewIds2;

import app.color.ThemeColors;

import app.event.BusEvent;

import app.interactor.ResultCallback;

import app.model2.BinderInfo;
import app.model2.GroupMember;
import app.model2.GroupRole;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserTeam;

import app.util2.DisplayNameUtils;

import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.binder.ui.widget.ActionTextView;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.profile.UserProfileContract;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.util.Log;

import contact.ContactInfo;

import contacts.TeamProfileView;

import com.google.i18n.phonenumbers.Phonenumber;

import org.greenrobot.eventbus.EventBus;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import parcel.ParcelUtil;

import analytics.Analytics;

import core.AppContext;

import dialog.AlertDialogBuilder;

import resource.Resource;

import java.util.ArrayList;
import java.util.List;

public class SendInvitationActivity extends BaseActivity
		implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private static final String TAG = "SendInvitationActivity";
	/**
	 * Each instance registers closeReceiver for this action in onCreate and finishes when it
	 * arrives.
	 */
	private static final String ACTION_CLOSE_ACTIVITY = "action_close_activity";
	/**
	 * Broadcast by closeInvitation only when inviteInternalUser is set.
	 */
	private static final String ACTION_INVITE_INTERNAL_USER_SUCCESS = "action_invite_internal_user_success";
	private static final String EXTRA_SEARCH_TEXT = "search_text";
	/**
	 * Expected to hold a wrapped UserRelationVO. If present, it pre-fills name and email in place
	 * of the search text.
	 */
	private static final String EXTRA_RELATION = "relation";
	private static final String EXTRA_OPEN_RELATION_CHAT = "open_relation_chat";
	private static final String EXTRA_OPEN_PROFILE = "open_profile";
	private static final String EXTRA_EMAIL_OFF = "extra_email_off";
	private static final String EXTRA_INVITE_INTERNAL_USER = "invite_internal_user";
	private static final String EXTRA_INVITE_FROM_SEND_INVITE = "invite_from_send_invite";
	private static final String EXTRA_IS_FROM_DIRECT_CONVERSATION = "is_from_direct_conversation";
	private static final String EXTRA_IS_FROM_GROUP_CONVERSATION = "is_from_group_conversation";
	/**
	 * Read in onCreate, but none of the builders below put it.
	 */
	private static final String EXTRA_INVITE_CONTACT_ONLY = "invite_contact_only";

	/**
	 * Assigned at the start of onCreate. Every callback and observer below dereferences it.
	 */
	private UserProvisionViewModel viewModel;
	/**
	 * Kept so onDestroy can dismiss the confirm dialog if it is still showing.
	 */
	private AlertDialog dialog;
	/**
	 * Created with the activity on the main thread. It only delays onInviteSuccess, and onDestroy
	 * clears it.
	 */
	private Handler handler = new Handler();
	private boolean inviteInternalUser;
	private boolean inviteFromSendInvite;

	private ViewPager viewPager;

	private InvitationPagerAdapter pagerAdapter;
	/** Indicates whether need to automatically open the relation chat view */
	private boolean openRelationChat;
	/** Indicates whether need to automatically open the profile view */
	private boolean openProfile;
	private boolean isFromDirectConversation; // One to one invite from conversation.
	private boolean isFromGroupConversation; // Group add member from conversation.

	/**
	 * At most one presenter is live. createDirectConversation cleans up the previous one before
	 * replacing it.
	 */
	private UserProfileContract.UserProfilePresenter presenter;

	/**
	 * Both menu items stay null until onCreateOptionsMenu runs, so each use checks for null first,
	 * except the invite-state path.
	 */
	private MenuItem inviteMenuItem;
	private MenuItem nextMenuItem;
	/**
	 * Shared by the name, email, message-text, existing-member and email-off fields. Only an
	 * existing-member change is handled specially. Any other change rebuilds the menu.
	 */
	private Observable.OnPropertyChangedCallback fieldChangeCallback = new Observable.OnPropertyChangedCallback() {
		@Override
		public void onPropertyChanged(Observable sender, int i) {
			if (sender == viewModel.getExistingMember()) {
				// A null member means no match was found, so the invitation is submitted without
				// logging analytics again.
				if (viewModel.getExistingMember().get() == null) {
					submitInvitation(false);
				} else {
					Log.i(TAG, "email or phone name user exist");
					if (inviteMenuItem != null && inviteMenuItem.isVisible()) {
						// Dropping the action view makes the item show its plain title, so the
						// disabled colour span below is what the user sees.
						inviteMenuItem.setActionView(null);
						inviteMenuItem.setEnabled(false);
						SpannableString spanString = new SpannableString(inviteMenuItem.getTitle());
						spanString.setSpan(
								new ForegroundColorSpan(ThemeColors.getThemeColor(
										SendInvitationActivity.this, ColorRes.colorDisabled, 0)),
								0, spanString.length(), 0);
						inviteMenuItem.setTitle(spanString);
					}
				}
			} else
				invalidateOptionsMenu();
		}
	};
	private Observable.OnPropertyChangedCallback sendingStateCallback = new Observable.OnPropertyChangedCallback() {
		@Override
		public void onPropertyChanged(Observable observable, int i) {
			// ViewModelProvider with the same owner returns the stored instance, so this reads the
			// same object as viewModel.
			UserProvisionViewModel.InviteState state = new ViewModelProvider(SendInvitationActivity.this)
					.get(UserProvisionViewModel.class).getInviteState().get();
			if (state == UserProvisionViewModel.InviteState.SENDING) {
				// Swaps the Invite text view for a progress layout. onSuccess clears it, and
				// showError's menu rebuild restores it.
				inviteMenuItem.setActionView(LayoutRes.activityProgress);
			} else if (state == UserProvisionViewModel.InviteState.SUCCESS) {
				onSuccess();
			} else if (state == UserProvisionViewModel.InviteState.FAILED) {
				showError();
			}
		}
	};

	/**
	 * These method references are held in fields so onDestroy can remove the same observer
	 * instances.
	 */
	private Observer<Phonenumber.PhoneNumber> phoneObserver = this::onPhoneChanged;
	private Observer<Boolean> usePhoneObserver = this::onUsePhoneChanged;
	private Observer<UserBinder> workflowObserver = this::openBlankWorkspace;

	private BroadcastReceiver closeReceiver;

	{
		// Finishes only for the close action. Any other action delivered here is ignored.
		closeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (ACTION_CLOSE_ACTIVITY.equals(intent.getAction())) {
					Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
					finish();
				}
			}
		};
	}

	/**
	 * Any parsed-phone or use-phone change re-checks whether inviting is allowed.
	 */
	private void onPhoneChanged(Phonenumber.PhoneNumber phone) {
		updateMenuState();
	}

	private void onUsePhoneChanged(Boolean usePhone) {
		updateMenuState();
	}

	private void openBlankWorkspace(UserBinder info) {
		// A null workspace is ignored. A non-null one is opened through OpenChat.
		if (info != null) {
			Log.d(TAG, "onChanged: opening blank workspace...");
			OpenChat openChat = new OpenChat(this, null);
			openChat.open(info);
		}
	}

	private void createDirectConversation(User userInfo) {
		// getRelation() or a looked-up GroupMember can be null here. Nothing is started in that
		// case and the screen stays open.
		if (userInfo == null) {
			Log.w(TAG, "createDirectConversation: invalid peer!");
			return;
		}
		if (presenter != null) {
			presenter.cleanup();
			presenter = null;
		}
		// Initialized with the peer and bound to a view before startChat, which is called last.
		presenter = new TeamProfileView();
		presenter.initialize(userInfo);
		presenter.bindView(new UserProfileContract.UserProfileView() {
			@Override
			public void updateUserView(User user) {}

			@Override
			public void openChat(String binderId) {
				Log.d(TAG, "openWorkspace: workspaceId={}", binderId);
				// Opens the conversation through AppRegistry with a zero second argument.
				AppRegistry.openChat(binderId, 0L, null);
			}

			@Override
			public void showUserChats(List<UserBinder> conversations) {}

			@Override
			public void showProgress() {}

			@Override
			public void hideProgress() {
				// Ends the flow: hides this screen's progress and then runs closeInvitation, which
				// finishes the activity.
				SendInvitationActivity.this.hideProgress();
				closeInvitation();
			}

			@Override
			public void showError(String errorMsg) {
				Log.e(TAG, "showError: errorMsg={}", errorMsg);
			}

			@Override
			public void showLoading() {}

			@Override
			public void showCdlRoles(List<GroupRole> roles) {
				Log.d(TAG, "showCDLRoles: ");
			}

			@Override
			public void showCallServices(UserBinder info, User userInfo) {}

			@Override
			public void showChatError(int code, String msg) {
				// Code 100 gets the default alert. Every other code gets the default OK alert.
				if (code == 100) {
					AndroidUtils.showDefaultAlert(SendInvitationActivity.this);
				} else {
					AndroidUtils.showDefaultOkAlert(SendInvitationActivity.this);
				}
			}

			@Override
			public void showInternalTeams(List<UserTeam> teams) {
				Log.d(TAG, "showInternalTeams: ");
			}

			@Override
			public void onProfileChanged() {

			}

			@Override
			public void onMeetStarted(User peer) {

			}

			@Override
			public void showMeetError() {

			}

			@Override
			public void onRelationRemoved() {

			}

			@Override
			public void setInternalTeamsVisible(boolean enabled) {

			}
		});
		presenter.startChat();
	}

	private void onNavigationClick(View v) {
		// The toolbar back arrow finishes without notifying or broadcasting anything.
		finish();
	}

	private void createDirectConversationWithClient() {
		Log.d(TAG, "createDirectConversationWithClient: ");
		createDirectConversation(viewModel.getRelation());
	}

	private void onInviteClick(View v) {
		// A custom action view takes the clicks that would otherwise select the item, so this
		// forwards them to the same menu handling.
		onOptionsItemSelected(inviteMenuItem);
	}

	/**
	 * Handles a successful invitation
	 */
	private void onInviteSuccess() {
		// Runs 100 ms after success, when the activity may already be finishing.
		if (isFinishing()) {
			return;
		}
		Log.d(TAG,
				"onSuccess: mIsInviteInternal={}, mIsFromDirectConversation={}, mIsFromGroupConversation={}",
				inviteInternalUser, isFromDirectConversation, isFromGroupConversation);
		// Only enabled for invites that are neither internal nor from a group and have session
		// timeout on. The activity then finishes with no bus event and no broadcast.
		if (viewModel.isCreateBlankWorkflowEnabled()) {
			Log.d(TAG, "onSuccess: create blank workspace");
			finish();
			return;
		}
		// Example: direct conversation, internal user and live chat available leads to a member
		// lookup and a direct chat. Without live chat it just closes.
		if (isFromDirectConversation) {
			if (!MepClientInternal.isLiveChatAvailable()) {
				closeInvitation();
				return;
			}
			if (inviteInternalUser) {
				createDirectConversationWithInternal();
			} else {
				createDirectConversationWithClient();
			}
		} else if (isFromGroupConversation) {
			// A group invite posts the bus event and finishes without the close broadcast.
			notifyContactAdded();
			finish();
		} else if (inviteInternalUser) {
			closeInvitation();
		} else {
			// A plain client invite shows the three-way confirm dialog when live chat is
			// available, otherwise it closes.
			if (MepClientInternal.isLiveChatAvailable()) {
				showConfirmDialog();
			} else {
				closeInvitation();
			}
		}
	}

	private void createDirectConversationWithInternal() {
		Log.d(TAG, "createDirectConversationWithInternal: ");
		String email = viewModel.getEmail().get();
		String phone = viewModel.getE164Phone();
		// Email is preferred over phone. If both are empty, nothing starts and the screen stays
		// open.
		if (!TextUtils.isEmpty(email)) {
			showProgress();
			viewModel.findByEmailAddress(email,
					new ResultCallback<GroupMember>() {
						@Override
						public void onCompleted(GroupMember groupMember) {
							// Progress stays up until the presenter's view calls hideProgress,
							// which also closes the invitation.
							createDirectConversation(groupMember);
						}

						@Override
						public void onError(int errorCode, String errorMsg) {
							// On a failed lookup only the progress is hidden, and the user stays
							// on the form.
							hideProgress();
						}
					});
		} else if (!TextUtils.isEmpty(phone)) {
			showProgress();
			viewModel.findByPhoneNumber(phone,
					new ResultCallback<GroupMember>() {
						@Override
						public void onCompleted(GroupMember groupMember) {
							createDirectConversation(groupMember);
						}

						@Override
						public void onError(int errorCode, String errorMsg) {
							hideProgress();
						}
					});
		}
	}

	private void startChatWithClient() {
		BinderInfo relation = viewModel.getRelation();
		List<ContactInfo> contacts = new ArrayList<>();
		// A one-element contact list built from the invited relation becomes the new chat's
		// participants.
		contacts.add(new ContactInfo(relation));
		startActivity(CreateChatActivity.createIntent(this, contacts));
	}

	private void onChatClientClicked(DialogInterface dialog, int which) {
		startChatWithClient();
		closeInvitation();
	}

	public static Intent directConversationIntent(Context context,
	                                              boolean isInvitingInternalUser, String searchText) {
		Intent intent = new Intent(context, SendInvitationActivity.class);
		// A start from an Application context has no task to join, so a new task is requested.
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_IS_FROM_DIRECT_CONVERSATION, true);
		intent.putExtra(EXTRA_INVITE_INTERNAL_USER, isInvitingInternalUser);
		// Empty search text is left out. onCreate only parses a non-empty value.
		if (!TextUtils.isEmpty(searchText)) {
			intent.putExtra(EXTRA_SEARCH_TEXT, searchText);
		}
		return intent;
	}

	private void onCreateDirectClick(DialogInterface dialog, int which) {
		createDirectConversation(viewModel.getRelation());
	}

	public static Intent groupConversationIntent(Context context,
	                                             boolean isInvitingInternalUser, String searchText) {
		Intent intent = new Intent(context, SendInvitationActivity.class);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_IS_FROM_GROUP_CONVERSATION, true);
		intent.putExtra(EXTRA_INVITE_INTERNAL_USER, isInvitingInternalUser);
		if (!TextUtils.isEmpty(searchText)) {
			intent.putExtra(EXTRA_SEARCH_TEXT, searchText);
		}
		return intent;
	}

	private void onDismissClicked(DialogInterface dialog, int which) {
		dialog.dismiss();
		closeInvitation();
	}

	public static Intent inviteIntent(Context context, boolean isRelationChat) {
		Intent intent = new Intent(context, SendInvitationActivity.class);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Exactly one of the two open-flags is put. onCreate checks the relation-chat extra first.
		if (isRelationChat) {
			intent.putExtra(EXTRA_OPEN_RELATION_CHAT, true);
		} else {
			intent.putExtra(EXTRA_OPEN_PROFILE, true);
		}
		intent.putExtra(EXTRA_INVITE_FROM_SEND_INVITE, true);
		return intent;
	}

	private void notifyContactAdded() {
		Log.d(TAG, "notifyContactAdded: ");
		String email = viewModel.getEmail().get();
		String phone = viewModel.getE164Phone();
		Bundle args = new Bundle();
		// The bus key is the email when present, otherwise the E.164 phone, with a boolean saying
		// which one was used.
		if (!TextUtils.isEmpty(email)) {
			args.putBoolean("extra_arg_is_email", true);
			args.putString("extra_arg_contacts_key", email);
		} else {
			args.putBoolean("extra_arg_is_email", false);
			args.putString("extra_arg_contacts_key", phone);
		}
		// Posted on the default EventBus with event code 205.
		BusEvent event = new BusEvent(205);
		event.setBundle(args);
		EventBus.getDefault().post(event);
	}

	public static Intent inviteInternalUserIntent(Context context) {
		Intent intent = new Intent(context, SendInvitationActivity.class);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_INVITE_INTERNAL_USER, true);
		return intent;
	}

	private UserProvisionViewModel getViewModel() {
		// Scoped to this activity, so the same instance survives configuration changes and is
		// shared with the sending-state callback.
		return ViewModelProviders.of(this).get(UserProvisionViewModel.class);
	}

	private void closeInvitation() {
		Log.d(TAG, "onClose: ");
		// The bus event is posted on every close, including the direct-conversation and
		// confirm-dialog paths.
		notifyContactAdded();
		Log.d(TAG,
				"onClose: mIsFromDirectConversation={}, "
						+ "mIsFromGroupConversation={}, mIsInviteInternal={}",
				isFromDirectConversation, isFromGroupConversation,
				inviteInternalUser);
		if (inviteInternalUser) {
			Intent intent = new Intent(ACTION_INVITE_INTERNAL_USER_SUCCESS);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}

		// The local broadcast is delivered asynchronously and reaches every registered instance.
		// The finish() below closes this one at once.
		Intent intent = new Intent(ACTION_CLOSE_ACTIVITY);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	private void showError() {
		// Rebuilding the menu brings back the Invite action view that SENDING replaced with
		// progress.
		invalidateOptionsMenu();
		LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
		// Error code 3000 gets the purchase-failed texts. Any other code gets the generic
		// add-contact failure.
		if (viewModel.getErrorCode() == 3000) {
			builder.setTitle(StringRes.Purchase_Failed).setMessage(StringRes.Purchase_Failed_Msg);
		} else {
			builder.setTitle(StringRes.Fail).setMessage(StringRes.Add_contact_Failed);
		}
		builder.setPositiveButton(StringRes.RETRY, this)
				.setNegativeButton(StringRes.OK);
		// The "dialog_error" tag is what onPositiveButtonClick checks to retry.
		showDialogFragment(builder.create(), "dialog_error");
	}

	public static Intent sendInviteIntent(Context context) {
		Intent intent = new Intent(context, SendInvitationActivity.class);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_INVITE_INTERNAL_USER, true);
		intent.putExtra(EXTRA_INVITE_FROM_SEND_INVITE, true);
		return intent;
	}

	private void parseSearchText(String searchText) {
		Log.d(TAG, "parseSearchText: searchText={}", searchText);
		// Any '@' makes the text an email. For example, "Ann Lee" has none and goes to the name
		// field. Either way it is trimmed.
		if (searchText.indexOf('@') != -1) {
			viewModel.getEmail().set(searchText.trim());
		} else {
			viewModel.getName().set(searchText.trim());
		}
	}

	public static Intent openProfileIntent(Context context, boolean isEmailOff) {
		Intent intent = new Intent(context, SendInvitationActivity.class);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_OPEN_PROFILE, true);
		if (isEmailOff) {
			intent.putExtra(EXTRA_EMAIL_OFF, true);
		}
		return intent;
	}

	private void submitInvitation(boolean needStat) {
		FragmentNavigator.hideKeyboard(this);
		String text = viewModel.getName().get();
		// A name over max_name_length posts a FAILED resource with code 4096 into phoneNumber and
		// returns without submitting.
		if (text != null && text.length() >
				getResources().getInteger(IntegerRes.max_name_length)) {
			viewModel.phoneNumber.setValue(
					new Resource<>(Resource.ResourceStatus.FAILED, 4096,
							null));
			return;
		}

		if (inviteInternalUser) {
			// needStat is true only from a menu tap, so retries and the existing-member path do
			// not log again.
			if (needStat) {
				Analytics.getInstance().logEvent("invite_internal_modal",
						isFromGroupConversation ? "add_internal" :
								"send_invitation");
			}
			viewModel.submitByPhone();
		} else {
			if (needStat) {
				Analytics.getInstance().logEvent("invite_client_modal",
						isFromGroupConversation ? "add_client" :
								"send_invitation");
			}
			// Internal invites call submitByPhone. All others call submitByEmail.
			viewModel.submitByEmail();
		}
	}

	public static Intent openRelationChatIntent(Context context, boolean isEmailOff) {
		Intent intent = new Intent(context, SendInvitationActivity.class);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_OPEN_RELATION_CHAT, true);
		if (isEmailOff) {
			intent.putExtra(EXTRA_EMAIL_OFF, true);
		}
		return intent;
	}

	private void createSocialChannel() {
		// A changed contact is checked first. The social channel is launched only when nothing has
		// changed.
		if (viewModel.isContactChanged()) {
			viewModel.checkContact();
		} else {
			FragmentNavigator.hideKeyboard(this);
			String text = viewModel.getName().get();
			if (text != null && text.length() >
					getResources().getInteger(IntegerRes.max_name_length)) {
				viewModel.phoneNumber.setValue(
						new Resource<>(Resource.ResourceStatus.FAILED,
								4096,
								null));
				return;
			}
			// The name is split into its first token and the rest. The full text is also passed
			// along.
			String firstName = DisplayNameUtils.getFirstToken(viewModel.getName().get());
			String lastName = DisplayNameUtils.getRemainingName(viewModel.getName().get());
			// Exactly one contact channel is sent: the phone pair when use-phone is set, otherwise
			// the email.
			if (viewModel.getUsePhone().getValue()) {
				startActivity(CreateSocialChannelActivity.createNewClientIntent(this,
						text, firstName, lastName, null, viewModel.getE164Phone(),
						viewModel.getInternationalPhone(), openProfile));
			} else {
				startActivity(CreateSocialChannelActivity.createNewClientIntent(this,
						text, firstName, lastName, viewModel.getEmail().get(), null,
						null, openProfile));
			}
		}
	}

	private void showConfirmDialog() {
		// A null relation shows an empty name in the message.
		BinderInfo relation = viewModel.getRelation();
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setTitle(StringRes.AdmPanel_Internal_Client_Invitation_Sent)
				.setMessage(getString(StringRes.AdmPanel_Internal_Client_Msg,
						relation != null ? relation.getName() : ""))
				.setPositiveButton(StringRes.AdmPanel_Add_To_Team_Conversation,
						this::onChatClientClicked)
				.setNegativeButton(StringRes.AdmPanel_Contact_10_Way_Call,
						this::onCreateDirectClick)
				.setNeutralButton(StringRes.Dismiss, this::onDismissClicked).setCancelable(false);
		dialog = builder.create();
		dialog.show();
	}

	private void updateMenuState() {
		// A visible invite item without an action view needs a menu rebuild. onCreateOptionsMenu
		// sets the view again before calling back here, so this does not loop.
		if (inviteMenuItem != null && inviteMenuItem.isVisible() &&
				inviteMenuItem.getActionView() == null) {
			invalidateOptionsMenu();
			return;
		}
		boolean canInvite = canInvite();
		if (inviteMenuItem != null && inviteMenuItem.isVisible() &&
				inviteMenuItem.getActionView() != null) {
			// Only the action view is enabled or disabled. The item itself stays enabled.
			inviteMenuItem.getActionView().setEnabled(canInvite);
		}
		if (nextMenuItem != null && nextMenuItem.isVisible()) {
			nextMenuItem.setEnabled(canInvite);
			// The Next title is re-coloured on every update to show the enabled or disabled state.
			SpannableString spanString = new SpannableString(
					AppContext.getString(StringRes.Next));
			spanString.setSpan(
					new ForegroundColorSpan(
							ThemeColors.getThemeColor(this,
									canInvite ? ColorRes.colorEnabled : ColorRes.colorDisabled, 0)),
					0, spanString.length(), 0);
			nextMenuItem.setTitle(spanString);
		}
	}

	private void onSuccess() {
		// Clears the progress view before the delayed success handling. onDestroy drops the
		// pending call.
		inviteMenuItem.setActionView(null);
		handler.postDelayed(this::onInviteSuccess, 100);
	}

	private boolean canInvite() {
		return viewModel.isSubmitEnabled();
	}

	@Override
	public void onClick(View dialog) {

	}

	@Override
	public void onPositiveButtonClick(LoadingDialog dialog) {
		// A retry happens only for the error dialog, tagged "dialog_error", without logging
		// analytics again.
		super.onPositiveButtonClick(dialog);
		if ("dialog_error".equals(dialog.getTag())) {
			submitInvitation(false);
		}
	}

	/**
	 * The pager has one page, so the page-change callbacks do nothing.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The close receiver is registered before anything else, so a close broadcast is caught as
		// soon as the activity exists.
		super.onCreate(savedInstanceState);
		super.setContentView(LayoutRes.activity_send_invitation);

		IntentFilter filter = new IntentFilter(ACTION_CLOSE_ACTIVITY);
		LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);

		// The view model must exist before the callbacks below attach to its fields.
		viewModel = getViewModel();
		viewModel.getName().addOnPropertyChangedCallback(fieldChangeCallback);
		viewModel.getEmail().addOnPropertyChangedCallback(fieldChangeCallback);
		viewModel.getMessageText().addOnPropertyChangedCallback(fieldChangeCallback);
		viewModel.getInviteState().addOnPropertyChangedCallback(sendingStateCallback);
		viewModel.getExistingMember().addOnPropertyChangedCallback(fieldChangeCallback);
		viewModel.getParsedPhone().observe(this, phoneObserver);
		viewModel.getUsePhone().observe(this, usePhoneObserver);
		viewModel.getEmailOffEnabled().addOnPropertyChangedCallback(fieldChangeCallback);
		viewModel.workflow.observe(this, workflowObserver);

		Toolbar toolbar = findViewById(ViewIds2.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(this::onNavigationClick);

		//get the view pager from layout file
		viewPager = super.findViewById(ViewIds2.view_pager);
		viewPager.addOnPageChangeListener(this);

		String searchText = null;
		BinderInfo relationVO = null;

		String title;
		if (getIntent() != null) {
			searchText = getIntent().getStringExtra(EXTRA_SEARCH_TEXT);
			Object relationExtra = ParcelUtil
					.unwrap(getIntent().getParcelableExtra(EXTRA_RELATION));
			// Relation pre-fill wins over search text. Empty name or email values leave the fields
			// untouched.
			if (relationExtra instanceof UserRelationVO) {
				UserRelationVO relation = (UserRelationVO) relationExtra;
				// Prefill user relation info
				relationVO = relation.toUserRelation();
				String name = relationVO.getName();
				if (!TextUtils.isEmpty(name)) {
					viewModel.getName().set(name);
				}
				String email = relationVO.getEmail();
				if (!TextUtils.isEmpty(email)) {
					viewModel.getEmail().set(email);
				}
			} else if (!TextUtils.isEmpty(searchText)) {
				parseSearchText(searchText);
			}
			// Only one open-flag is read. If both extras are present, openProfile stays false.
			if (getIntent().hasExtra(EXTRA_OPEN_RELATION_CHAT)) {
				openRelationChat = getIntent().getBooleanExtra(EXTRA_OPEN_RELATION_CHAT, false);
			} else if (getIntent().hasExtra(EXTRA_OPEN_PROFILE)) {
				openProfile = getIntent().getBooleanExtra(EXTRA_OPEN_PROFILE, false);
			}
			inviteInternalUser = getIntent()
					.getBooleanExtra(EXTRA_INVITE_INTERNAL_USER, false);
			inviteFromSendInvite =
					getIntent().getBooleanExtra(EXTRA_INVITE_FROM_SEND_INVITE, false);
			isFromDirectConversation =
					getIntent().getBooleanExtra(EXTRA_IS_FROM_DIRECT_CONVERSATION, false);
			isFromGroupConversation =
					getIntent().getBooleanExtra(EXTRA_IS_FROM_GROUP_CONVERSATION, false);
			// For example, a client invite from a direct conversation with session timeout on
			// enables the blank workflow, while any group or internal invite disables it.
			viewModel.setCreateBlankWorkflowEnabled(!isFromGroupConversation
					&& !inviteInternalUser && MepClientInternal.isSessionTimeoutEnabled());
			boolean isEmailOff = getIntent().getBooleanExtra(EXTRA_EMAIL_OFF,
					false);
			viewModel.setEmailOff(isEmailOff);
			viewModel.setInviteContactOnly(getIntent().getBooleanExtra(EXTRA_INVITE_CONTACT_ONLY, false));
			Log.d(TAG, "onCreate: mIsFromDirectConversation={}, " +
					"mIsFromGroupConversation={}", isFromDirectConversation, isFromGroupConversation);
		}
		// Called even when no relation was passed, so the view model always receives this launch's
		// value, possibly null.
		viewModel.setExistingRelation(relationVO);

		// The send-invite title takes precedence over the internal-user and client titles.
		if (inviteFromSendInvite) {
			title = getString(StringRes.Invite_External_To_Belrazo);
		} else {
			if (inviteInternalUser) {
				title = getString(StringRes.Invite_Internal_User);
			} else {
				title = getString(StringRes.Invite_Client);
			}
		}
		getSupportActionBar().setTitle(title);

		// Built last because the adapter reads inviteInternalUser and inviteFromSendInvite, which
		// are set from the extras above.
		pagerAdapter = new InvitationPagerAdapter(getSupportFragmentManager(), relationVO, searchText);
		viewPager.setAdapter(pagerAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuRes.menu_send_invitation, menu);
		inviteMenuItem = menu.findItem(ViewIds2.menu_invite);
		nextMenuItem = menu.findItem(ViewIds2.menu_next);
		// The invite item is always shown, and its label reads Add for group conversations.
		inviteMenuItem.setVisible(true);
		ActionTextView actionView = new ActionTextView(this);
		if (isFromGroupConversation) {
			actionView.setText(getString(StringRes.Add));
		} else {
			actionView.setText(getString(StringRes.Invite));
		}
		actionView.setOnClickListener(this::onInviteClick);
		inviteMenuItem.setActionView(actionView);
		// The action view is already set here, so updateMenuState only enables or disables it.
		updateMenuState();
		return true;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy: ");
		// Detaches the view-model callbacks and observers attached in onCreate, so the
		// activity-scoped view model stops calling into a destroyed activity.
		viewModel.getName().removeOnPropertyChangedCallback(fieldChangeCallback);
		viewModel.getEmail().removeOnPropertyChangedCallback(fieldChangeCallback);
		viewModel.getMessageText().removeOnPropertyChangedCallback(fieldChangeCallback);
		viewModel.getInviteState().removeOnPropertyChangedCallback(sendingStateCallback);
		viewModel.getExistingMember().removeOnPropertyChangedCallback(fieldChangeCallback);
		viewModel.getUsePhone().removeObserver(usePhoneObserver);
		viewModel.getParsedPhone().removeObserver(phoneObserver);
		viewModel.workflow.removeObserver(workflowObserver);
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
		// A null token removes every pending message, including a delayed onInviteSuccess.
		handler.removeCallbacksAndMessages(null);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (presenter != null) {
			// The view is unbound before cleanup so the presenter stops reporting to this
			// activity.
			presenter.unbindView();
			presenter.cleanup();
			presenter = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == ViewIds2.menu_invite) {
			// A menu tap submits with analytics. Next launches the social-channel flow, and both
			// still pass the item to super.
			submitInvitation(true);
		} else if (itemId == ViewIds2.menu_next) {
			createSocialChannel();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Defines fragments layout used as pages of the view pager
	 */
	public class InvitationPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The pager always holds exactly one page. getCount() reports the list size and getItem()
		 * returns the page at that position.
		 */
		private List<Fragment> fragments = new ArrayList<>();

		public InvitationPagerAdapter(FragmentManager fm, BinderInfo relationVO, String searchText) {
			super(fm);
			// The first argument is true when no relation was passed in.
			Fragment inviteFragment = SendInvitationFragment.newInstance(relationVO == null,
					inviteInternalUser, inviteFromSendInvite, searchText);
			fragments.add(inviteFragment);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}
}
