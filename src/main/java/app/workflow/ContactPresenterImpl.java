/*
 * Presenter for the contact screen, built from a UserBinder. It loads the binder's details, shows
 * the contact once they are up to date, and submits the chosen address. init must run before
 * attachView, which registers a listener on the binder controller and starts the load; of that
 * listener's events, only onUpToDateChanged reaches the view. In email mode, a submission checks
 * whether the entered email, or else the phone, is already registered, adds the contact when it is
 * not, and then resends the invitation. Outside email mode, the invitation is resent directly.
 * Each result goes back through the view, if one is still attached.
 */
package app.workflow;

import app.workspace.MepCoreManager;
import app.workspace.RelationManager;

import app.util.StringUtils;

import com.belrazo.util.Log;

import java.util.List;

import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.GroupMember;
import app.model2.UserBinder;

import core.AppContext;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;

public class ContactPresenterImpl implements ContactPresenter {
    private static final String TAG = "b1";
    private UserBinder userBinder;
    private ContactView view;
    /**
     * Relation found for the user binder in init. It stays null when the binder is not a relation
     * or when init received some other object.
     */
    private BinderInfo contact;
    /**
     * Board that holds only the user binder's board id; it is passed back to the view together
     * with the contact.
     */
    private Board binderInfo;
    private RelationManager sessionManager;
    /**
     * Resends the invitation. It is created in init, then reset and dropped in release.
     */
    private UserRelationInteractorImpl inviteTask;
    /**
     * Binder controller that loads the details and delivers events to the listener added in
     * attachView; it is released in release.
     */
    private BinderRepository pendingRequests;

    private void inviteContact(String email, String phone) {
        this.inviteTask.resendInvitation(this.contact, !StringUtils.isBlank(email), !StringUtils.isBlank(phone), false, new ResultCallback<String>() {
            @Override
            public void onSuccess(String type) {
                if (ContactPresenterImpl.this.view != null) {
                    ContactPresenterImpl.this.view.finishWithResult(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (ContactPresenterImpl.this.view != null) {
                    ContactPresenterImpl.this.view.showQueryError(errorCode);
                }
            }
        });
    }

    /**
     * Creates the contact with the given email and phone, passing true for both flags. It resends
     * the invitation only on success, so a failure stops before any invite is sent.
     */
    private void addContact(String email, String phone) {
        MepCoreManager.getInstance().getGroupManager().createContact(this.contact, email, true, phone, true, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                inviteContact(email, phone);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (ContactPresenterImpl.this.view != null) {
                    ContactPresenterImpl.this.view.showQueryError(errorCode);
                }
            }
        });
    }

    /**
     * A non-blank email takes precedence: it is checked, and the phone is checked only when the
     * email is blank.
     */
    public void checkContact(boolean isEmail, String email, String phone) {
        if (!StringUtils.isBlank(email)) {
            checkEmail(email);
        } else {
            checkPhone(phone);
        }
    }

    /**
     * Each member is released once and then set to null, so a second call does nothing.
     */
    @Override
    public void release() {
        if (inviteTask != null) {
            inviteTask.reset();
            inviteTask = null;
        }
        if (pendingRequests != null) {
            pendingRequests.release();
            pendingRequests = null;
        }
    }

    /**
     * A null email does nothing. A registered email is reported to the view. An unregistered
     * email, or a failed check, goes on to add the contact with a blank phone, so a check error
     * does not stop the flow.
     */
    public void checkEmail(String email) {
        if (email != null) {
            new BizGroupInteractorImpl().checkEmailRegistered3(email, new ResultCallback<GroupMember>() {
                @Override
                public void onSuccess(GroupMember bizGroupMember) {
                    Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.showExistingEmail(bizGroupMember);
                        }
                    } else {
                        addContact(email, "");
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", errorCode, errorMessage);
                    addContact(email, "");
                }
            });
        }
    }

    @Override
    public void detachView() { // Reset the view when it's detached.
        view = null;
    }

    /**
     * Phone counterpart of checkEmail with the same outcomes, except the contact is added with a
     * blank email.
     */
    public void checkPhone(String phone) {
        // A null phone does nothing, and no callback reaches the view.
        if (phone != null) {
            new BizGroupInteractorImpl().checkPhoneNumberRegistered3(phone, new ResultCallback<GroupMember>() {
                @Override
                public void onSuccess(GroupMember bizGroupMember) {
                    Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.showExistingPhone(bizGroupMember);
                        }
                    } else {
                        addContact("", phone);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, errorMessage);
                    addContact("", phone);
                }
            });
        }
    }

    /**
     * Both flags are read fresh from the group manager's settings on every call.
     */
    @Override
    public boolean isInviteEnabled() {
        return MepCoreManager.getInstance().getGroupManager().getSettings().isInviteEnabled();
    }

    @Override
    public boolean canAddContact() {
        return MepCoreManager.getInstance().getGroupManager().getSettings().canAddContact();
    }

    /**
     * Must run before attachView, which uses pendingRequests. Only a UserBinder fills userBinder,
     * binderInfo and, for relations, contact; any other object leaves them null.
     */
    @Override
    public void init(Object object) {
        this.pendingRequests = new BinderController();
        this.inviteTask = new UserRelationInteractorImpl();
        this.inviteTask.sendRequest(AppContext.getSdkClient(), null);
        this.sessionManager = MepCoreManager.getInstance().getRelationManager();
        if (object instanceof UserBinder) {
            this.userBinder = (UserBinder) object;
            this.binderInfo = new Board();
            this.binderInfo.setId(this.userBinder.getBoardId());
            if (this.userBinder.isRelation()) {
                this.contact = this.sessionManager.findRelationOf(this.userBinder);
            }
        }
    }

    /**
     * Acts only when the binder's social type is 0. Outside email mode, the invitation is resent
     * directly with the values from the fixed rows; in email mode, the entered address is first
     * checked for registration. Requires init with a UserBinder, because userBinder is read
     * without a check.
     */
    @Override
    public void submitContact(boolean isEmail, String editTextEmail, String editTextPhone) {
        if (this.userBinder.getSocialType() == 0) {
            if (!isEmail) {
                this.inviteContact(editTextEmail, editTextPhone);
            } else {
                this.checkContact(isEmail, editTextEmail, editTextPhone);
            }
        }
    }

    /**
     * Stores the view and lets it react through onAttach. It adds the event listener before
     * starting the load, so that load's events reach the listener.
     */
    @Override
    public void attachView(ContactView view) {
        this.view = view;
        if (view != null) {
            view.onAttach();
        }
        // Every event is only logged, except onUpToDateChanged.
        this.pendingRequests.addBinderListener(new BinderRepository.BinderEventListener() {
            @Override
            public void onCleared() {
                BinderCallbackLogger.logUpdated(this);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                BinderCallbackLogger.logLoadError(this, errorCode, message);
            }

            @Override
            public void onUpdateFailed(int errorCode, String message) {
                BinderCallbackLogger.logLoadFailed(this, errorCode, message);
            }

            @Override
            public void onErrorReceived(int errorCode, String message) {
                BinderCallbackLogger.logUpToDateFailed(this, errorCode, message);
            }

            @Override
            public void onTyping(BoardUser typingUser, long lastActivity) {
                BinderCallbackLogger.logMemberTyping(this, typingUser, lastActivity);
            }

            @Override
            public void onUpToDate() {
                BinderCallbackLogger.logThumbnailUpdated(this);
            }

            @Override
            public void onDeleted() {
                BinderCallbackLogger.logBinderDeleted(this);
            }

            @Override
            public void onStatusChanged(int status) {
                BinderCallbackLogger.logContentEdited(this, status);
            }

            @Override
            public void onMembersAdded(List<BoardUser> addedMembers) {
                BinderCallbackLogger.logMembersDeleted(this, addedMembers);
            }

            @Override
            public void onMembersUpdated(List<BoardUser> updatedMembers) {
                BinderCallbackLogger.logMembersCreated(this, updatedMembers);
            }

            @Override
            public void onMembersRemoved(List<BoardUser> removedMembers) {
                BinderCallbackLogger.logMembersUpdated(this, removedMembers);
            }

            @Override
            public void onMemberChanged(BinderRepository.BinderMember binderMember) {
                BinderCallbackLogger.logUserEnterBinder(this, binderMember);
            }

            @Override
            public void onRoutingUpdated() {
                BinderCallbackLogger.logUpToDate(this);
            }

            @Override
            public void onSessionsUpdated() {
                BinderCallbackLogger.logSessionsUpdated(this);
            }

            @Override
            public void onRsvpUpdated() {
                BinderCallbackLogger.logRoutingStatusUpdated(this);
            }

            // Whatever the status, pushes the board and the contact to the view and hides its
            // progress; this is the call that builds the contact rows.
            @Override
            public void onUpToDateChanged(boolean status) {
                if (view != null) {
                    view.showContactInfo(binderInfo, contact);
                    view.hideProgress();
                }
            }

            @Override
            public void onThumbnailUpdated() {
                BinderCallbackLogger.logRsvpUpdated(this);
            }
        });
        this.pendingRequests.loadBinderDetails(this.userBinder, null);
    }
}
