/*
 * Backs a form for adding a person by name plus either an email or a phone number. It first checks
 * whether that contact already belongs to a registered member, then creates or confirms a relation
 * with that person. Results reach the view through ObservableField and LiveData holders such as
 * inviteState, existingMember and registrationStatus, not through return values. A submit whose
 * contact differs from the last checked one runs only the registration check, and a later submit
 * with the same contact sends the invite. After a relation is created, selected teams are assigned
 * first and then selected roles, or a blank workflow is created when neither is selected and that
 * option is on; the setters must be called before submitting, since createRelation and its
 * callback read the settings as they run.
 */
package com.belrazo.mepsdk.provision;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import livechat.MepClientDelegate;

import com.belrazo.util.Log;

import core.AppContext;

import app.core.InteractorFactory;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import app.interactor.BinderMemberInteractor;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.CommentService;
import app.interactor.FeedLoaderImpl;
import app.interactor.ItemInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;
import app.interactor.UserTeamsInteractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import app.workspace.MepCoreManager;

import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.GroupMember;
import app.model2.GroupRole;
import app.model2.UserBinder;
import app.model2.UserTeam;

import invite.InviteRequest;

import app.res.MepClientInternal;
import app.res.StringRes;

import resource.Resource;
import resource.Resource.ResourceStatus;

import app.util2.DisplayNameUtils;
import app.util2.StringUtils;

public class UserProvisionViewModel extends AndroidViewModel {

    private static final String TAG = "UserProvisionViewModel";
    /**
     * Roles chosen for the new member; after relation creation their sequences are merged with the
     * member's current roles. The list is replaced as a whole only through setSelectedCDLRoles.
     */
    final List<GroupRole> selectedRoles = new ArrayList<>();
    public MutableLiveData<Resource<String>> phoneNumber = new MutableLiveData<>();
    /**
     * Teams the new member is added to after the relation is created; a non-empty list makes team
     * assignment run before role assignment.
     */
    private final List<UserTeam> selectedTeams = new ArrayList<>();
    private ObservableField<String> name = new ObservableField<>();
    private ObservableField<String> title = new ObservableField<>();
    private ObservableField<String> email = new ObservableField<>();
    private ObservableField<String> messageText = new ObservableField<>();
    /**
     * SENDING while a check or invite request is in flight, SUCCESS or FAILED when an invite ends,
     * and reset to null when a registration check returns.
     */
    private ObservableField<InviteState> inviteState = new ObservableField<>();
    /**
     * Last server error code from an invite request; reset to 0 before each create, confirm or
     * internal invite request.
     */
    private ObservableInt errorCode = new ObservableInt();
    private ItemInteractor relationService;
    private BinderMemberInteractor clientGroupService;
    private ObservableField<Boolean> emailOffEnabled = new ObservableField<>();
    /**
     * Phone number parsed by the view; null means no parsable number, which makes both phone
     * formatters return null and disables submit in phone mode.
     */
    private MutableLiveData<Phonenumber.PhoneNumber> parsedPhone = new MutableLiveData<>();
    /**
     * Chooses phone or email mode. Several methods read it with auto-unboxing, so it must never
     * hold null; the constructor seeds it with false.
     */
    private MutableLiveData<Boolean> usePhone = new MutableLiveData<>();
    /**
     * Registered member found by the last registration check, or null when none was found or the
     * found member raises no conflict; a non-null value makes submit re-notify instead of sending.
     */
    private ObservableField<GroupMember> existingMember = new ObservableField<>();
    /**
     * Relation supplied through setExistingRelation; when set, registration checks are skipped,
     * contacts never count as changed, and sendInvite confirms it instead of creating a new one.
     */
    private BinderInfo existingRelation;
    /**
     * Relation produced by the last successful create or confirm, returned by getRelation.
     */
    private BinderInfo createdRelation;
    private String chatId;
    /**
     * Last email and phone sent to a registration check, recorded on both success and error so the
     * same contact is not checked twice; the clear methods reset them to force a new check.
     */
    private String checkedEmail;
    private String checkedPhone;
    /**
     * Teams offered for selection, wrapped in a Resource that moves from REQUESTING to COMPLETED
     * with a name-sorted list, or to FAILED with the error.
     */
    MutableLiveData<Resource<List<UserTeam>>> managedUserGroups = new MutableLiveData<>();
    /**
     * Blank workflow created for the new relation, set to null at the start of each creation
     * attempt.
     */
    MutableLiveData<UserBinder> workflow = new MutableLiveData<>();
    /**
     * Conflict found for the checked contact. Starts at NONE, is set to null when a check begins,
     * and stays null when updateAccountRegisteredStatus finds no conflict.
     */
    private ObservableField registrationStatus = new ObservableField<>(RegistrationStatus.NONE);
    /**
     * Requested email-off preference; createRelation may force it on, while inviteInternal passes
     * it unchanged.
     */
    private boolean emailOff = false;
    private boolean createBlankWorkflow = false;
    /**
     * When true, createRelation sends emailOff exactly as requested instead of applying the email
     * privacy rule.
     */
    private boolean inviteContactOnly = false;
    /**
     * When true, an external member found by a check is reported as email or phone in use instead
     * of going through the client and name comparison.
     */
    private boolean inviteInternal;
    /**
     * Sorts teams by group name ignoring case; used for both the admin and the non-admin team
     * lists.
     */
    private Comparator comparator = (Comparator<UserTeam>) (o1, o2) -> compareByName(o1, o2);

    public UserProvisionViewModel(@NonNull Application application) {
        super(application);

        // Fields get known starting values: no existing member and NONE status. The relation
        // interactor is created and sent a request at once, and the team interactor is kept for
        // adding members and loading teams.
        existingMember.set(null);
        registrationStatus.set(RegistrationStatus.NONE);
        usePhone.setValue(false);
        relationService = new UserRelationInteractorImpl();
        relationService.sendRequest(AppContext.getContext(), null);
        clientGroupService = new UserTeamsInteractor();
    }


    /**
     * Adds the selected roles to a member. It reads the member's current group roles and unions
     * them with selectedRoles in a set, so entries equal under GroupRole equality appear once. The
     * resulting sequence numbers are then sent as the user's full role list, and each outcome of
     * the lookup and the update ends by setting inviteState.
     */
    private void assignToCDLRoles(BinderInfo relation) {
        Log.d(TAG, "assignToCDLRoles: ");
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                inviteState.set(InviteState.SUCCESS);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "assignToCDLRoles: errorCode={}, message={}", errorCode, errorMessage);
                inviteState.set(InviteState.SUCCESS);
            }
        };

        BizGroupInteractorImpl bizGroupInteractor = new BizGroupInteractorImpl();
        bizGroupInteractor.queryBizGroupMemberByUserId2(relation.getUserId(), new ResultCallback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember newMember) {
                Set<GroupRole> roleList = new HashSet<>(newMember.getGroupRoles());
                roleList.addAll(selectedRoles);

                // For example, current roles with sequences 1 and 3 plus a selected role with
                // sequence 5 send the three numbers 1, 3 and 5, in set iteration order.
                List<Integer> selectedCDLRoleSequenceList = new ArrayList<>();
                for (GroupRole groupRole : roleList) {
                    selectedCDLRoleSequenceList.add(groupRole.getSequence());
                }
                bizGroupInteractor.updateGroupMemberCDLs(selectedCDLRoleSequenceList, relation.getUserId(), callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                inviteState.set(InviteState.SUCCESS);
            }
        });
    }


    /**
     * Adds the user to each given team with one request per team. The latch only counts
     * outstanding replies: whichever reply, success or error, brings it to zero calls
     * finishAssignment once, so a failed team does not stop role assignment.
     */
    private void assignToClientGroups(BinderInfo relation, List<UserTeam> clientGroupList) {
        Log.d(TAG, "assignToClientGroups: ");
        // With an empty list the count starts at zero, no request is made and finishAssignment is
        // never reached; assignGroupsOrRoles only passes a non-empty list.
        CountDownLatch latch = new CountDownLatch(clientGroupList.size());

        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                latch.countDown();
                if (latch.getCount() == 0) {
                    finishAssignment(relation);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "assignToClientGroup: errorCode={}, message={}", errorCode, errorMessage);
                latch.countDown();
                if (latch.getCount() == 0) {
                    finishAssignment(relation);
                }
            }
        };

        for (UserTeam clientGroup : clientGroupList) {
            clientGroupService.addMembers(Collections.singletonList(relation.getUserId()), clientGroup, callback);
        }
    }

    /**
     * Second stage after team assignment: runs role assignment when roles were selected, otherwise
     * reports SUCCESS directly.
     */
    private void finishAssignment(BinderInfo relation) {
        if (!selectedRoles.isEmpty()) {
            assignToCDLRoles(relation);
        } else {
            inviteState.set(InviteState.SUCCESS);
        }
    }


    /**
     * Creates blank workflow to relation member and invites him/her. Called if {@link
     * #isCreateBlankWorkflowEnabled()} is <b>true</b>.
     *
     * @param relation The relation.
     */
    private void createBlankWorkflow(final BinderInfo relation) {
        Log.i(TAG, "createBlankWorkflow: relation={}", relation);
        // Cleared first so observers see null until this attempt produces a new workflow.
        workflow.setValue(null);
        // The workflow name comes from a string resource formatted with the contact's display
        // name.
        InteractorFactory.getInstance().createTeamInteractor().createBinder(MepClientInternal.getApplication()
                .getString(StringRes.blank_workflow_name, DisplayNameUtils.getContactName(relation)), "", new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder blankWorkflow) {
                // With a null relation no one is invited and workflow stays null, but inviteState
                // still becomes SUCCESS.
                if (relation != null) {
                    InviteRequest request = new InviteRequest();
                    List<String> groupMembers = new ArrayList<>();
                    groupMembers.add(relation.getUserId());
                    request.setUserIds(groupMembers);

                    // The invite call gets no callback and is not awaited, so workflow is
                    // published right after the request is issued, whatever its outcome.
                    InteractorFactory.getInstance().createTeamInteractor().
                            inviteMembers(blankWorkflow, request, 200, null,
                                    false, false, null);
                    workflow.setValue(blankWorkflow);
                }
                inviteState.set(InviteState.SUCCESS);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                inviteState.set(InviteState.SUCCESS);
            }
        });
    }

    /**
     * Asks the server whether the email belongs to a registered member and records the answer in
     * registrationStatus and existingMember.
     */
    private void checkEmail(final String email) {
        Log.d(TAG, "checkEmail(), email={}", email);
        // A preset relation needs no check; clearing the member lets the next submit go on to
        // sendInvite.
        if (existingRelation != null) {
            existingMember.set(null);
            return;
        }
        // Skips the request for a null email or one already checked, leaving earlier results in
        // place.
        if (email == null || TextUtils.equals(email, checkedEmail)) {
            return;
        }
        inviteState.set(InviteState.SENDING);
        // Cleared so updateAccountRegisteredStatus starts from null; if it sets nothing, null
        // means no conflict.
        registrationStatus.set(null);
        BizGroupInteractorImpl bizGroupInteractor = new BizGroupInteractorImpl();
        bizGroupInteractor.checkEmailRegistered3(email, new ResultCallback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember newMember) {
                Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", newMember);

                inviteState.set(null);
                if (newMember != null) {
                    updateAccountRegisteredStatus(newMember, true, false);
                    checkedEmail = email;
                    // ObservableField.set does not notify when the value is unchanged, so
                    // notifyChange forces observers to react even when existingMember was already
                    // null.
                    if (registrationStatus.get() == null) {
                        existingMember.set(null);
                        existingMember.notifyChange();
                    } else {
                        existingMember.set(newMember);
                    }
                } else {
                    // A null member is handled like a not-found error, which still records the
                    // email as checked.
                    onError(404, "Email not found");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", errorCode, errorMsg);

                inviteState.set(null);
                checkedEmail = email;
                // Either clears the member, which notifies, or forces a notification when it was
                // already null, so observers run in both cases.
                if (existingMember.get() != null) {
                    existingMember.set(null);
                } else {
                    existingMember.notifyChange();
                }
            }
        });
    }

    /**
     * Phone counterpart of checkEmail with the same flow, using the E.164 string from checkContact
     * and recording phone conflicts.
     */
    private void checkPhoneNumber(String phoneNumber) {
        if (existingRelation != null) {
            existingMember.set(null);
            return;
        }
        if (phoneNumber == null || TextUtils.equals(phoneNumber, checkedPhone)) {
            return;
        }
        inviteState.set(InviteState.SENDING);
        registrationStatus.set(null);
        BizGroupInteractorImpl bizGroupInteractor = new BizGroupInteractorImpl();
        bizGroupInteractor.checkPhoneNumberRegistered3(phoneNumber, new ResultCallback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember newMember) {
                Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", newMember);

                inviteState.set(null);
                if (newMember != null) {
                    updateAccountRegisteredStatus(newMember, false, true);
                    checkedPhone = phoneNumber;
                    if (registrationStatus.get() == null) {
                        existingMember.set(null);
                        existingMember.notifyChange();
                    } else {
                        existingMember.set(newMember);
                    }
                } else {
                    onError(404, "Phone number not found");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}",
                        errorCode, errorMsg);

                inviteState.set(null);
                checkedPhone = phoneNumber;
                if (existingMember.get() != null)
                    existingMember.set(null);
                else
                    existingMember.notifyChange();
            }
        });
    }

    /**
     * Confirms a preset relation and receives the chat id it produces, where a blank id counts as
     * failure. On success, when the group enables message forwarding, the chat is marked read,
     * details are loaded and the message text is forwarded. The forward's result is only logged,
     * and inviteState was already set to SUCCESS before it.
     */
    private void confirmRelation(final BinderInfo relation) {
        Log.d(TAG, "confirmRelation()");
        // With no relation service nothing is sent and inviteState stays SENDING as set by
        // sendInvite.
        if (relationService != null) {
            relationService.confirmRelation(relation, false, new ResultCallback<String>() {
                @Override
                public void onCompleted(String newChatId) {
                    Log.i(TAG, "createBelrazoChannel: chatID={}", newChatId);
                    chatId = newChatId;
                    createdRelation = relation;
                    if (!StringUtils.isBlank(newChatId)) {
                        inviteState.set(InviteState.SUCCESS);
                        if (MepCoreManager.getInstance().getGroupManager().getGroup().isForwardMessageEnabled()) {
                            CommentService cs = new FeedLoaderImpl();
                            Board board = new Board();
                            board.setId(newChatId);
                            cs.markRead(board, null);
                            cs.loadDetails(MepClientDelegate.getGeotagListener());
                            // Reads the form's message text when the reply arrives, not when the
                            // request was sent.
                            String message = getMessageText().get();
                            cs.forwardTextMessage(message, null, null, null, null, new ResultCallback<Void>() {
                                @Override
                                public void onError(int code, String message) {
                                    Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", code, message);
                                }

                                @Override
                                public void onCompleted(Void aVoid) {
                                    Log.i(TAG, "forwardTextMessage: success");
                                }
                            });
                        }
                    } else {
                        inviteState.set(InviteState.FAILED);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "createBelrazoChannel: errorCode={}, message={}", code, message);
                    errorCode.set(code);
                    inviteState.set(InviteState.FAILED);
                }
            });
        }
    }

    /**
     * Case-insensitive name order, so for example "alpha" sorts before "Beta". Both group names
     * must be non-null.
     */
    @NonNull
    private static int compareByName(@NonNull UserTeam o1, @NonNull UserTeam o2) {
        return o1.getGroupName().compareToIgnoreCase(o2.getGroupName());
    }

    /**
     * Sets registrationStatus from a found member, checked in order. A deactivated member comes
     * first; an external member when not inviting internally is checked for being one of the
     * current user's clients, then for a display name different from the trimmed typed name; every
     * other member maps to email or phone in use by the flags. For example, an external non-client
     * whose display name equals the typed name after trimming leaves the status null, meaning no
     * conflict.
     */
    private void updateAccountRegisteredStatus(GroupMember newBizGroupMember, boolean isEmail, boolean isPhone) {
        // The typed name is trimmed so surrounding spaces do not count as a name difference.
        String name = this.name.get();
        if (name != null)
            name = name.trim();
        Log.d(TAG, "updateAccountRegisteredStatus: name = {}", name);

        if (newBizGroupMember.isDeactivated()) {
            registrationStatus.set(RegistrationStatus.USER_DEACTIVATED);
        } else if (newBizGroupMember.isExternal() && !inviteInternal) {
            if (MepCoreManager.getInstance().getRelationManager().findClient(newBizGroupMember.getUserId()) != null) {
                registrationStatus.set(RegistrationStatus.CLIENT_ALREADY_ASSIGNED_TO_YOU);
            } else {
                if (!TextUtils.equals(name, newBizGroupMember.getDisplayName())) {
                    registrationStatus.set(RegistrationStatus.USER_ALREADY_EXISTS_WITH_DIFF_NAME);
                }
            }
        } else {
            // Both flags false sets nothing; the callers pass exactly one as true.
            if (isEmail) {
                registrationStatus.set(RegistrationStatus.EMAIL_ALREADY_IN_USE);
            } else if (isPhone) {
                registrationStatus.set(RegistrationStatus.PHONE_ALREADY_IN_USE);
            }
        }
        Log.d(TAG, "updateAccountRegisteredStatus: new status = {}", registrationStatus.get());
    }

    /**
     * Teams go first and lead into roles via finishAssignment; with no teams, roles are assigned
     * directly. Only called when at least one of the two lists is non-empty.
     */
    private void assignGroupsOrRoles(BinderInfo relation) {
        if (!selectedTeams.isEmpty()) {
            assignToClientGroups(relation, selectedTeams);
        } else {
            assignToCDLRoles(relation);
        }
    }

    ObservableField<GroupMember> getExistingMember() {
        return existingMember;
    }

    ObservableField<RegistrationStatus> getRegistrationStatus() {
        return registrationStatus;
    }

    BinderInfo getRelation() {
        return createdRelation;
    }

    /**
     * Copies the given items, so later changes to the caller's list do not affect the selection.
     */
    void setSelectedTeams(@NonNull List<UserTeam> selectedUserGroups) {
        Log.d(TAG, "setSelectedTeams: newTeams={}", selectedUserGroups);
        this.selectedTeams.clear();
        this.selectedTeams.addAll(selectedUserGroups);
    }

    ObservableField<String> getEmail() {
        return email;
    }


    /**
     * Returns the error code of invitation request if it fails.
     */
    int getErrorCode() {
        return errorCode.get();
    }

    /**
     * Formats the parsed number for display, for example +1 415-555-0123; null when nothing is
     * parsed.
     */
    String getInternationalPhone() {
        String i;
        if (parsedPhone.getValue() == null) {
            i = null;
        } else {
            i = PhoneNumberUtil.getInstance().format(parsedPhone.getValue(),
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
        return i;
    }

    ObservableField<String> getName() {
        return name;
    }

    /**
     * Holds current state of invitation request.
     */
    ObservableField<InviteState> getInviteState() {
        return inviteState;
    }

    ObservableField<Boolean> getEmailOffEnabled() {
        return emailOffEnabled;
    }

    ObservableField<String> getMessageText() {
        return messageText;
    }

    /**
     * Formats the parsed number as E.164, for example +14155550123, the form compared with
     * checkedPhone and sent to the server; null when nothing is parsed.
     */
    String getE164Phone() {
        String s;
        if (parsedPhone.getValue() == null) {
            s = null;
        } else {
            s = PhoneNumberUtil.getInstance().format(parsedPhone.getValue(),
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        return s;
    }

    MutableLiveData<Phonenumber.PhoneNumber> getParsedPhone() {
        return parsedPhone;
    }


    MutableLiveData<Boolean> getUsePhone() {
        return usePhone;
    }


    ObservableField<String> getTitle() {
        return title;
    }

    /**
     * Clearing the checked value makes the next isContactChanged report true, so the following
     * submit runs the check again.
     */
    void clearEmailChecked() {
        checkedEmail = null;
    }

    void clearPhoneChecked() {
        checkedPhone = null;
    }

    void clearSelectedRoles() {
        Log.d(TAG, "clearSelectedRoles: ");
        selectedRoles.clear();
    }

    void clearSelectedTeams() {
        Log.d(TAG, "clearSelectedTeams: ");
        selectedTeams.clear();
    }

    void setDefaultName() {
        messageText.set(MepClientInternal.getInvitationMessage());
    }

    /**
     * Two-step submit: a contact differing from the last checked one is checked first. A later
     * call with the same contact sends the invite when no conflicting member was found, or
     * re-notifies existingMember so the view shows the conflict again.
     */
    void submitByEmail() {
        if (isContactChanged()) {
            checkContact();
        } else if (existingMember.get() == null) {
            sendInvite();
        } else {
            existingMember.notifyChange();
        }
    }

    /**
     * Same flow as submitByEmail, but a free contact leads to inviteInternal rather than
     * sendInvite.
     */
    void submitByPhone() {
        if (isContactChanged()) {
            checkContact();
        } else if (existingMember.get() == null) {
            inviteInternal();
        } else {
            existingMember.notifyChange();
        }
    }

    /**
     * Compares the current contact in the active mode with the last checked one. For example,
     * after one email is checked, editing it to another makes this true until the new one is
     * checked.
     */
    boolean isContactChanged() {
        if (existingRelation != null) {
            return false;
        }

        boolean byPhone = usePhone.getValue();
        if (byPhone) {
            return !TextUtils.equals(getE164Phone(), checkedPhone);
        } else {
            return !TextUtils.equals(email.get(), checkedEmail);
        }
    }

    /**
     * Runs the registration check for the active mode, passing the phone in E.164 form so it
     * matches what isContactChanged compares.
     */
    void checkContact() {

        boolean byPhone = usePhone.getValue();
        if (byPhone) {
            checkPhoneNumber(getE164Phone());
        } else {
            checkEmail(email.get());
        }
    }

    /**
     * Finds the existing member by email. The result callback returns eventually the result and
     * does not require the observation of invite request state.
     *
     * @param email    the email to check.
     * @param callback the included result callback.
     */
    void findByEmailAddress(String email, ResultCallback<GroupMember> callback) {
        // Uses its own interactor and changes none of this model's fields.
        BizGroupInteractorImpl bizGroupInteractor = new BizGroupInteractorImpl();
        bizGroupInteractor.checkEmailRegistered3(email, new ResultCallback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember newMember) {
                Log.i(TAG, "findByEmailAddress() onCompleted, bizGroupMember={}", newMember);
                if (callback != null) {
                    callback.onCompleted(newMember);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.d(TAG, "findByEmailAddress() onError, errorCode={}, message={}",
                        errorCode, errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Finds the existing member by phone number. The result callback returns eventually the
     * result and does not require the observation of invite request state.
     *
     * @param phoneNumber the phone number to check.
     * @param callback    the included result callback.
     */
    void findByPhoneNumber(String phoneNumber, ResultCallback<GroupMember> callback) {
        BizGroupInteractorImpl bizGroupInteractor = new BizGroupInteractorImpl();
        bizGroupInteractor.checkPhoneNumberRegistered3(phoneNumber, new ResultCallback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember newMember) {
                Log.i(TAG, "findByPhoneNumber() onCompleted, bizGroupMember={}", newMember);
                if (callback != null) {
                    callback.onCompleted(newMember);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.d(TAG, "findByPhoneNumber() onError, errorCode={}, message={}",
                        errorCode, errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    public boolean isCreateBlankWorkflowEnabled() {
        return createBlankWorkflow;
    }

    /**
     * Read from the current group on each call, not cached.
     */
    boolean isHideDashboardEnabled() {
        return MepCoreManager.getInstance().getGroupManager().getGroup().isHideDashboard();
    }

    boolean isClientDashboardEnabled() {
        return MepCoreManager.getInstance().getGroupManager().getGroup().isClientDashboard();
    }

    /**
     * A name counts only if it has a character other than whitespace. In phone mode the parsed
     * number must be non-null and pass PhoneNumberUtil.isValidNumber; in email mode the text must be non-empty and
     * match StringUtils.isEmail.
     */
    boolean isSubmitEnabled() {
        boolean ret = false;

        String name = getName().get();
        boolean hasName = (name != null && !TextUtils.isEmpty(name.trim()));

        // Only the contact of the active mode is validated; the other field may hold anything.
        if (usePhone.getValue()) {
            Phonenumber.PhoneNumber p = getParsedPhone().getValue();
            boolean validNumInEmail = (p != null) && PhoneNumberUtil.getInstance().isValidNumber(p);
            ret = hasName && validNumInEmail;
        } else {
            boolean validEmail = !TextUtils.isEmpty(getEmail().get()) && StringUtils.isEmail(getEmail().get());
            ret = hasName && validEmail;
        }
        return ret;
    }

    /**
     * Publishes REQUESTING first, then the sorted team list or the failure. Admins get public
     * teams filtered by group type; other users get the teams loaded by the team interactor.
     */
    void retrieveManagedUserGroups() {
        Log.d(TAG, "retrieveManagedUserGroups: ");
        managedUserGroups.setValue(new Resource<>(ResourceStatus.REQUESTING));

        if (MyProfileInteractorImpl.getInstance().getCurrentMember().isAdmin()) {
            BizGroupInteractorImpl bizGroupInteractor = new BizGroupInteractorImpl();
            bizGroupInteractor.subscribePublicTeams(new ResultCallback<Collection<UserTeam>>() {
                @Override
                public void onCompleted(Collection<UserTeam> applied) {
                    Iterator<UserTeam> iterator;
                    UserTeam team;
                    if (applied != null) {
                        // Removing through the iterator alters the collection the callback
                        // received, not a copy.
                        iterator = applied.iterator();
                        while (iterator.hasNext()) {
                            team = iterator.next();
                            // keep only groups of type 20
                            if (team.getGroupType() != 20) {
                                iterator.remove();
                            }

                        }
                    }
                    // A null result becomes an empty list, so observers still receive COMPLETED.
                    List<UserTeam> teams = applied != null ? new ArrayList<>(applied) : new ArrayList<>();
                    Collections.sort(teams, comparator);
                    managedUserGroups.setValue(new Resource<>(teams, ResourceStatus.COMPLETED));

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    managedUserGroups.setValue(new Resource<>(ResourceStatus.FAILED, errorCode, errorMessage));
                }
            });
        } else {
            clientGroupService.loadAllMembers(new ResultCallback<Collection<UserTeam>>() {
                @Override
                public void onCompleted(Collection<UserTeam> userGroups) {
                    List<UserTeam> teams = new ArrayList<>(userGroups);
                    Collections.sort(teams, comparator);
                    managedUserGroups.setValue(new Resource<>(teams, ResourceStatus.COMPLETED));
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    managedUserGroups.setValue(new Resource<>(ResourceStatus.FAILED, errorCode, errorMessage));
                }
            });
        }
    }

    /**
     * Confirms the preset relation when one was set, otherwise creates a new relation from the
     * form.
     */
    void sendInvite() {
        Log.i(TAG, "sendInvite: mExistingRelation={}", existingRelation);
        if (existingRelation != null) {
            inviteState.set(InviteState.SENDING);
            errorCode.set(0);

            confirmRelation(existingRelation);
        } else {
            createRelation();
        }
    }

    public void setCreateBlankWorkflowEnabled(boolean enabled) {
        Log.d(TAG, "setCreateBlankWorkflowEnabled: {}", enabled);
        this.createBlankWorkflow = enabled;
    }

    public void setEmailOff(boolean emailOff) {
        this.emailOff = emailOff;
    }

    /**
     * Must be set before checks and submit, since it changes how checkEmail, checkPhoneNumber,
     * isContactChanged and sendInvite behave.
     */
    void setExistingRelation(BinderInfo relation) {
        this.existingRelation = relation;
    }

    public void setInviteContactOnly(final boolean contactOnly) {
        this.inviteContactOnly = contactOnly;
    }

    void setInviteInternal(boolean inviteInternal) {
        Log.d(TAG, "setInviteInternal: inviteInternal={}", inviteInternal);
        this.inviteInternal = inviteInternal;
    }

    /**
     * Replaces the role selection with a copy of the given roles.
     */
    void setSelectedCDLRoles(@NonNull List<GroupRole> selectedRoles) {
        Log.d(TAG, "setSelectedCDLRoles: newRoles={}", selectedRoles);
        this.selectedRoles.clear();
        this.selectedRoles.addAll(selectedRoles);
    }

    /**
     * Creates a relation from the form. The trimmed name is split into a first token and the
     * remaining name, title and email are trimmed, and only the contact of the active mode is
     * sent. On success the follow-up depends on the selections: with none and blank workflow on,
     * the workflow is created; with none otherwise, SUCCESS is reported; any selection starts team
     * or role assignment.
     */
    private void createRelation() {
        String name = this.name.get();
        if (name != null)
            name = name.trim();
        String firstName = DisplayNameUtils.getFirstToken(name);
        String lastName = DisplayNameUtils.getRemainingName(name);
        Log.d(TAG, "createRelation(), name={}, firstName={}, lastName={}", name, firstName, lastName);
        String title = this.title.get();
        if (title != null)
            title = title.trim();
        String email = this.email.get();
        if (email != null)
            email = email.trim();
        // Taken in E.164 form; null when no number is parsed.
        String phone = getE164Phone();
        boolean byPhone = usePhone.getValue();

        // For example, in phone mode the email field's text is replaced by an empty string, so an
        // email left over from email mode is not sent.
        if (byPhone) {
            email = "";
        } else {
            phone = "";
        }
        if (relationService != null) {
            inviteState.set(InviteState.SENDING);
            errorCode.set(0);

            final boolean hasEmailPrivacy = MepCoreManager.getInstance().getGroupManager().getGroup().hasEmailPrivacy();
            // Read only for the log line below.
            boolean hideClientDashboard = MepCoreManager.getInstance().getGroupManager().getGroup().isHideClientDashboard();
            // A local copy, so the privacy rule never changes the stored preference. For example,
            // with inviteContactOnly false, emailOff false and no email privacy, true is sent;
            // with email privacy set and emailOff false, false is sent.
            boolean emailOff = this.emailOff;
            // Unless inviting contact only, email stays on only when email privacy is set and email off is not.
            if (!inviteContactOnly) {
                if (emailOff || !hasEmailPrivacy)
                    emailOff = true;
            }
            Log.d(TAG, "createRelation(), emailOff={} hasEmailPrivacy={} hideClientDashboard={} inviteContactOnly={}",
                    emailOff, hasEmailPrivacy, hideClientDashboard, inviteContactOnly);

            relationService.createRelation(name, firstName, lastName, title,
                    email, null, phone,
                    null, emailOff, new ResultCallback<BinderInfo>() {
                        @Override
                        public void onCompleted(BinderInfo relation) {
                            Log.i(TAG, "createRelation: success");
                            // Stored before any follow-up, so getRelation returns it even if later
                            // steps fail.
                            createdRelation = relation;
                            if (selectedTeams.isEmpty() && selectedRoles.isEmpty()) {
                                if (createBlankWorkflow) {
                                    createBlankWorkflow(relation);
                                } else {
                                    inviteState.set(InviteState.SUCCESS);
                                }
                            } else {
                                assignGroupsOrRoles(relation);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            UserProvisionViewModel.this.errorCode.set(errorCode);
                            Log.e(TAG, "createRelation: errorCode={}, message={}", errorCode, errorMsg);
                            inviteState.set(InviteState.FAILED);
                        }
                    });
        }
    }

    /**
     * Unlike createRelation, this uses the emailOff field without the privacy override and
     * applies no teams, roles or blank workflow.
     */
    private void inviteInternal() {
        Log.d(TAG, "createRelation()");
        String name = this.name.get();
        if (name != null)
            name = name.trim();
        String firstName = DisplayNameUtils.getFirstToken(name);
        String lastName = DisplayNameUtils.getRemainingName(name);
        String title = this.title.get();
        if (title != null)
            title = title.trim();
        String email = this.email.get();
        if (email != null)
            email = email.trim();
        // Same contact choice as createRelation: the field of the inactive mode is sent as an
        // empty string.
        String phone = getE164Phone();
        boolean byPhone = usePhone.getValue();

        if (byPhone) {
            email = "";
        } else {
            phone = "";
        }
        if (relationService != null) {
            inviteState.set(InviteState.SENDING);
            errorCode.set(0);

            relationService.inviteInternalUser(name, firstName, lastName, email, phone,
                    title, emailOff, new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void item) {
                            Log.i(TAG, "invite internal: success");
                            inviteState.set(InviteState.SUCCESS);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            UserProvisionViewModel.this.errorCode.set(errorCode);
                            Log.e(TAG, "invite internal: errorCode={}, message={}", errorCode, errorMsg);
                            inviteState.set(InviteState.FAILED);
                        }
                    });
        }
    }

    /**
     * Outcome states held by inviteState; null, set after a registration check returns, stands for
     * idle.
     */
    public enum InviteState {
        SENDING, SUCCESS, FAILED
    }

    /**
     * Conflicts a registration check can report through registrationStatus; NONE is the starting
     * value, and null stands for a check in progress or no conflict found.
     */
    public enum RegistrationStatus {
        CLIENT_ALREADY_ASSIGNED_TO_YOU,
        USER_ALREADY_EXISTS_WITH_DIFF_NAME,
        USER_ALREADY_EXISTS_IN_CONTACTS,
        EMAIL_ALREADY_IN_USE,
        PHONE_ALREADY_IN_USE,
        USER_DEACTIVATED, UNKNOWN, NONE
    }
}
