/*
 * Resends an invitation for the contact relation held in binder and reports the outcome to a
 * ContactView. A submit either resends at once or first asks BizGroupInteractorImpl whether the
 * email or phone already belongs to a registered member. A match is shown on the view and ends the
 * flow; otherwise createRelation runs, and only its success leads to sendInvite, whose success
 * finishes the view with true. initialize must come before submitContact, because it creates the
 * manager that sendInvite uses and sets binder. Each callback reads view when it fires, so once
 * detachView runs, late results are dropped.
 */
package app.workflow;

import core.AppContext;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;
import app.model2.BinderInfo;
import app.model2.GroupMember;
import app.util.StringUtils;
import app.workspace.MepCoreManager;

import com.belrazo.util.Log;

public class ResendInvitePresenter implements ContactPresenter {
    /**
     * The relation being re-invited; only initialize assigns it, and every remote call and
     * attachView read it.
     */
    private BinderInfo binder;
    /**
     * Created by each initialize call; cancelRequests resets it but leaves the field assigned.
     */
    private UserRelationInteractorImpl manager;
    private ContactView view;

    private void sendInvite(String email, String phoneNumber) {
        // The two flags come from the strings passed in. After checkEmail the phone is empty, so
        // only the email flag is true; after checkPhoneNumber the reverse holds.
        this.manager.resendInvitation(this.binder, !StringUtils.isEmpty(email), !StringUtils.isEmpty(phoneNumber), true, new ResultCallback<String>() {
            @Override // app.interactor.ResultCallback
            public void onCompleted(String result) {
                ContactView contactView = ResendInvitePresenter.this.view;
                if (contactView != null) {
                    // The returned string is ignored; reaching this point is what counts as
                    // success.
                    contactView.finishWithResult(true);
                }
            }

            @Override // app.interactor.ResultCallback
            public void onError(int i, String message) {
                ContactView contactView = ResendInvitePresenter.this.view;
                if (contactView != null) {
                    // Only the numeric error code reaches the view; the message is dropped.
                    contactView.showQueryError(i);
                }
            }
        });
    }

    private void createRelation(final String email, final String phoneNumber) {
        // sendInvite is reached only from the success callback, so a failed relation creation
        // reports its code and no invitation is sent.
        MepCoreManager.getInstance().getGroupManager().createRelation(this.binder, email, true, phoneNumber, true, new ResultCallback<Void>() {
            @Override // app.interactor.ResultCallback
            public void onCompleted(Void unused) {
                ResendInvitePresenter.this.sendInvite(email, phoneNumber);
            }

            @Override // app.interactor.ResultCallback
            public void onError(int i, String message) {
                ContactView contactView = ResendInvitePresenter.this.view;
                if (contactView != null) {
                    contactView.showQueryError(i);
                }
            }
        });
    }

    /**
     * A null number returns before any request, so the view is never told anything.
     */
    public void checkPhoneNumber(final String phoneNumber) {
        if (phoneNumber == null) {
            return;
        }
        new BizGroupInteractorImpl().checkPhoneNumberRegistered3(phoneNumber, new ResultCallback<GroupMember>() {
            @Override // app.interactor.ResultCallback
            public void onCompleted(GroupMember groupMember) {
                Log.i("ResendInvitePresenterForRelation", "checkPhoneNumber() onCompleted, bizGroupMember={}", groupMember);
                // A non-null member means the number is already registered: the view shows that
                // member and no relation is created. With no view attached, the result is simply
                // dropped.
                if (groupMember != null) {
                    ContactView contactView = ResendInvitePresenter.this.view;
                    if (contactView != null) {
                        contactView.showExistingPhone(groupMember);
                        return;
                    }
                    return;
                }
                // Passing an empty email makes both createRelation and sendInvite treat this as a
                // phone-only invitation.
                ResendInvitePresenter.this.createRelation("", phoneNumber);
            }

            @Override // app.interactor.ResultCallback
            public void onError(int i, String message) {
                Log.d("ResendInvitePresenterForRelation", "checkPhoneNumber() onError, errorCode={}, message={}", Integer.valueOf(i), message);
                ResendInvitePresenter.this.createRelation("", phoneNumber);
            }
        });
    }

    @Override // app.workflow.ContactPresenter
    public void attachView(ContactView contactView) {
        this.view = contactView;
        // contactView is called directly, so it must not be null; it is filled from binder at
        // once, which is why initialize has to run first.
        contactView.showContactInfo(null, this.binder);
    }

    @Override // app.workflow.ContactPresenter
    public void cancelRequests() {
        UserRelationInteractorImpl userRelationInteractorImpl = this.manager;
        if (userRelationInteractorImpl != null) {
            userRelationInteractorImpl.reset();
        }
    }

    @Override // app.workflow.ContactPresenter
    public void detachView() {
        this.view = null;
    }

    @Override // app.workflow.ContactPresenter
    public boolean isInviteEnabled() {
        // Read from the current organization on every call, with no caching, so changes show up
        // immediately.
        return MepCoreManager.getInstance().getGroupManager().getOrganization().isInviteEnabled();
    }

    @Override // app.workflow.ContactPresenter
    public boolean canAddContact() {
        return MepCoreManager.getInstance().getGroupManager().getOrganization().canAddContact();
    }

    @Override // app.workflow.ContactPresenter
    public void initialize(Object data) {
        UserRelationInteractorImpl userRelationInteractorImpl = new UserRelationInteractorImpl();
        this.manager = userRelationInteractorImpl;
        // The manager is set up even when data is not a BinderInfo, in which case binder keeps its
        // previous value.
        userRelationInteractorImpl.sendRequest(AppContext.getSdkClient(), null);
        if (data instanceof BinderInfo) {
            this.binder = (BinderInfo) data;
        }
    }

    @Override // app.workflow.ContactPresenter
    public void submitContact(boolean isEmail, String email, String phone) {
        // When isEmail is false, the registration checks are skipped and the invitation is resent
        // directly with the given values.
        if (!isEmail) {
            sendInvite(email, phone);
        } else {
            checkInput(isEmail, email, phone);
        }
    }

    public void checkInput(boolean isEmail, String email, String phone) {
        // An email, when given, is checked instead of the phone number
        if (!StringUtils.isEmpty(email)) {
            // When both values are given, only the email is checked, and the phone is not carried
            // into createRelation.
            checkEmail(email);
        } else {
            checkPhoneNumber(phone);
        }
    }

    /**
     * Mirrors checkPhoneNumber: null returns silently, a registered member stops the flow, and a
     * lookup error still creates the relation.
     */
    public void checkEmail(final String email) {
        if (email == null) {
            return;
        }
        new BizGroupInteractorImpl().checkEmailRegistered3(email, new ResultCallback<GroupMember>() {
            @Override // app.interactor.ResultCallback
            public void onCompleted(GroupMember groupMember) {
                Log.i("ResendInvitePresenterForRelation", "checkEmail() onCompleted, bizGroupMember={}", groupMember);
                if (groupMember != null) {
                    ContactView contactView = ResendInvitePresenter.this.view;
                    if (contactView != null) {
                        contactView.showExistingEmail(groupMember);
                        return;
                    }
                    return;
                }
                // An empty phone makes the following relation and invitation email-only.
                ResendInvitePresenter.this.createRelation(email, "");
            }

            @Override // app.interactor.ResultCallback
            public void onError(int i, String message) {
                Log.d("ResendInvitePresenterForRelation", "checkEmail() onError, errorCode={}, message={}", Integer.valueOf(i), message);
                ResendInvitePresenter.this.createRelation(email, "");
            }
        });
    }
}
