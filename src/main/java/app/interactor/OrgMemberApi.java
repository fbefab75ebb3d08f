/*
 * Declares org-member and account operations. Every method returns void and reports its outcome
 * through the ResultCallback passed last, typed by what it delivers: Void for plain success, or a
 * String, GroupMember, SsoOption, ResponseData or list of strings.
 */
package app.interactor;

import java.util.List;

import app.model2.GroupMember;
import app.model2.SsoOption;
import app.protocol.ResponseData;

public interface OrgMemberApi {
    void resetPasswordByToken(String orgId, String email, String password, ResultCallback<Void> callback);

    /**
     * The int in this position is a distribution list here but a role in
     * sendPhoneVerificationCode, though both methods otherwise take the same parameters in the
     * same order.
     */
    void sendEmailVerificationCode(String orgId, String userId, String email, String phoneNumber, int distributionList,
                                ResultCallback<Void> callback);

    void decodeEmailToken(String orgId, String email, ResultCallback<GroupMember> callback);

    /**
     * Overloaded by the callback-only fetchSsoOption below; this form takes a domain first.
     */
    void fetchSsoOption(String domain, ResultCallback<SsoOption> callback);

    void loginWithToken(String userId, ResultCallback<Void> callback);

    void loginWithAuthCode(String userId, ResultCallback<Void> callback);

    void fetchSsoOption(ResultCallback<SsoOption> callback);

    void createUser(String email, String phoneNumber, boolean subscribed, String firstName, String lastName,
                    String title, String language, String timezone, String password, String token,
                    ResultCallback<String> callback);

    void updateUser(String orgId, boolean sendInvite, String email, String phoneNumber, String firstName,
                    String lastName, String title, String password, boolean subscribed, String language,
                    ResultCallback<String> callback);

    void addMember(String orgId, String email, String firstName, String lastName,
                   ResultCallback<GroupMember> callback);

    void loginWithUserCode(String userId, ResultCallback<Void> callback);

    /**
     * listUsers, listEmails and listOrgNames all deliver plain strings rather than model objects.
     */
    void listUsers(String orgId, String domain, String keyword, ResultCallback<List<String>> callback);

    void createOrgUser(String orgId, boolean sendInvite, String email, String phoneNumber, String firstName,
                       String lastName, String title, String password, boolean subscribed, String language,
                       ResultCallback<String> callback);

    /**
     * Hands over the raw ResponseData, leaving field parsing to the caller.
     */
    void getPasswordRule(String orgId, ResultCallback<ResponseData> callback);

    void updateGroupMember(String userId, String name, String title, ResultCallback<Void> callback);

    void findMemberByEmail(String orgId, String email, ResultCallback<GroupMember> callback);

    void updateUserProfile(String userId, String email, String phoneNumber, String firstName, String lastName,
                           boolean subscribed, String title, String language, ResultCallback<Void> callback);

    /**
     * Takes email, phone number and user id together, whereas findMemberByEmail and findMemberById
     * take one of them each.
     */
    void findMember(String orgId, String email, String phoneNumber, String userId,
                    ResultCallback<GroupMember> callback);

    void sendPhoneVerificationCode(String orgId, String userId, String email, String phoneNumber, int role,
                    ResultCallback<Void> callback);

    void createOrgMember(String orgId, String email, String phoneNumber, String firstName, String lastName,
                         String title, String language, String password, String token, String clientId,
                         ResultCallback<String> callback);

    void loginWithPin(String userId, ResultCallback<Void> callback);

    /**
     * The widest signature: besides profile fields it takes an invite flag, timezone, token,
     * subscription flag and client id, so arguments of the same type are easy to misplace.
     */
    void registerUser(String orgId, boolean sendInvite, String email, String phoneNumber, String firstName,
                      String lastName, String title, String password, String language, String timezone,
                      String token, boolean subscribed, String clientId, ResultCallback<String> callback);

    void listEmails(String orgId, String domain, String keyword, ResultCallback<List<String>> callback);

    void resetPasswordByCode(String orgId, String userId, boolean enabled, String name, String value,
                       ResultCallback<Void> callback);

    void updateProfileField(String userId, String name, String value, ResultCallback<Void> callback);

    /**
     * The boolean resend sits between email and phoneNumber, not at the end.
     */
    void verifyCode(String orgId, String email, boolean resend, String phoneNumber, String code, String firstName,
                    String lastName, String language, String token, ResultCallback<String> callback);

    void loginWithCredentials(String orgId, String userId, String accessToken, ResultCallback<Void> callback);

    void updateLicense(String orgId, String userId, String name, String email, ResultCallback<Void> callback);

    void findMemberById(String orgId, String userId, ResultCallback<GroupMember> callback);

    void listOrgNames(String email, String token, String domain, String clientId, String appKey,
                      ResultCallback<List<String>> callback);

    void linkAccount(String email, String pin, String password, String userCode, String firstName, boolean optedIn,
                     String orgId, String orgDomain, ResultCallback<Void> callback);
}
