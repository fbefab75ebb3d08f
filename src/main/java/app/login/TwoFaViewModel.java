/*
 * Sends and checks verification codes and reads an account's org and portal names, reporting each
 * result as a Resource in its own LiveData. Each request method first sets its LiveData to
 * REQUESTING with setValue, then calls the org member api or a Group2 listener, and posts
 * COMPLETED or FAILED from the callback with postValue. sendVerificationCode and verifyCode send
 * to either the email or the phone, passing null for the other; resendCode, sendCodeForTarget and
 * verifyCodeForTarget work out that choice and delegate. verifyCode chains two calls: the code
 * check, then a member lookup. filterOrgList and queryOrgInfos make no request.
 */
package app.login;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import app.core.InteractorFactory;
import app.interactor.OrgMemberApi;
import app.interactor.ResultCallback;
import app.model2.Group2;
import app.model2.GroupMember;
import app.org.OrgItem;
import resource.Resource;

/**
 * The requests of the verification-code pages: sending a code to an email or phone, checking the
 * code the user typed, and reading the account's org and portals. Each result lands in its
 * LiveData as a Resource.
 */
public class TwoFaViewModel extends ViewModel {
    public final MutableLiveData<Resource<Group2>> accountData = new MutableLiveData<>();
    public final MutableLiveData<Resource<Void>> sendCodeData = new MutableLiveData<>();
    public final MutableLiveData<Resource<GroupMember>> verifyCodeData = new MutableLiveData<>();
    public final MutableLiveData<Resource<List<String>>> orgListData = new MutableLiveData<>();
    public final MutableLiveData<Resource<List<OrgItem>>> orgInfoData = new MutableLiveData<>();

    /**
     * The interactor is fetched from the factory singleton on every call rather than kept in a
     * field.
     */
    private static OrgMemberApi api() {
        return InteractorFactory.getInstance().getNotificationInteractor();
    }

    /** Sends a new code to the email (isEmail) or else the phone number. */
    public void sendVerificationCode(String accountId, String userId, String email, String phone, boolean isEmail) {
        // setValue runs in the caller's thread, which LiveData requires to be the main thread; the
        // callbacks use postValue, which may be called from any thread.
        sendCodeData.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));
        // The flag true marks a send, with no code; verifyCode makes the same call with false and
        // the typed code.
        api().verifyCode(accountId, isEmail ? email : null, true, isEmail ? null : phone, null, null, null, null, null,
                new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        sendCodeData.postValue(new Resource<>(null, Resource.ResourceStatus.COMPLETED));
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        sendCodeData.postValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, message));
                    }
                });
    }

    public void resendCode(String accountId, String userId, String email, String phone, String verificationType) {
        // Only the exact lowercase "email" selects email; any other value, null included, sends to
        // the phone.
        sendVerificationCode(accountId, userId, email, phone, "email".equals(verificationType));
    }

    public void sendCodeForTarget(String target, String email, String phone) {
        // The target becomes the account id, and a non-empty email wins: with both email and phone
        // given, the code goes to the email.
        sendVerificationCode(target, null, email, phone, !TextUtils.isEmpty(email));
    }

    /** Checks the code; on success the member it belongs to is read and posted. */
    public void verifyCode(final String accountId, final String userId, final String email, final String phone,
                           boolean isEmail, String code) {
        verifyCodeData.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));
        // Fixed once so that the member lookup after a successful check uses the same email or
        // phone as the check.
        final String codeEmail = isEmail ? email : null;
        final String codePhone = isEmail ? null : phone;
        api().verifyCode(accountId, codeEmail, false, codePhone, code, null, null, null, null,
                new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // A passing check does not complete verifyCodeData by itself; only the
                        // lookup's result does. Observers therefore see COMPLETED with the member,
                        // or FAILED from either step.
                        api().findMember(accountId, codeEmail, codePhone, userId, new ResultCallback<GroupMember>() {
                            @Override
                            public void onSuccess(GroupMember member) {
                                verifyCodeData.postValue(new Resource<>(member, Resource.ResourceStatus.COMPLETED));
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                verifyCodeData.postValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, message));
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        verifyCodeData.postValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, message));
                    }
                });
    }

    public void verifyCodeForTarget(String target, String email, String phone, String code, String countryId) {
        // No user id is passed here, so the member lookup has only the account id and the email or
        // phone to go on.
        verifyCode(target, null, email, phone, !TextUtils.isEmpty(email), code);
    }

    /** Reads the org of the account, for its two-factor settings. */
    public void loadAccount(String accountId) {
        accountData.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));
        final Group2 group = new Group2(accountId);
        // Both outcomes remove the listeners first, so only the first subscription or error is
        // posted and later updates of the group post nothing.
        group.addListener(new Group2.GroupListener() {
            @Override
            public void onSubscribed() {
                group.clearListeners();
                accountData.postValue(new Resource<>(group, Resource.ResourceStatus.COMPLETED));
            }

            @Override
            public void onUpdated() {
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                group.clearListeners();
                accountData.postValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, errorMsg));
            }
        });
    }

    /** The portals the account (email or phone) belongs to. */
    public void loadOrgList(String email, String phone, String credential) {
        orgListData.setValue(new Resource<>(Resource.ResourceStatus.REQUESTING));
        // The email is the key unless it is empty, in which case the phone is used.
        api().listOrgNames(TextUtils.isEmpty(email) ? phone : email, credential, null, null, null,
                new ResultCallback<List<String>>() {
                    @Override
                    public void onSuccess(List<String> result) {
                        orgListData.postValue(new Resource<>(result, Resource.ResourceStatus.COMPLETED));
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        orgListData.postValue(new Resource<>(Resource.ResourceStatus.FAILED, errorCode, message));
                    }
                });
    }

    /** Drops empty and repeated names, keeping the order. */
    public List<String> filterOrgList(List<String> orgs, Context context) {
        // A LinkedHashSet keeps each name's first position, e.g. ["a", "", "b", "a", null] becomes
        // ["a", "b"]; a null list gives an empty list.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (orgs != null) {
            for (String o : orgs) {
                if (!TextUtils.isEmpty(o)) {
                    names.add(o);
                }
            }
        }
        return new ArrayList<>(names);
    }

    /** One portal entry per org domain. */
    public void queryOrgInfos(String email, String phone, String credential, List<String> orgs) {
        List<OrgItem> items = new ArrayList<>();
        // orgs must not be null, because iterating a null list throws. Each name is passed as both
        // the second and the third argument of OrgItem.
        for (String domain : orgs) {
            items.add(new OrgItem(null, domain, domain));
        }
        // No request is made, so the result is set as COMPLETED at once, with no REQUESTING step;
        // like the other setValue calls this must run on the main thread.
        orgInfoData.setValue(new Resource<>(items, Resource.ResourceStatus.COMPLETED));
    }
}
