package com.belrazo.mepwl.login;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What one sign-in attempt carries from page to page: the portal domain, the account typed
 * (email or phone) with its password, or an access token from a link, and, once the server asks
 * for a verification code, the account id and the code channel.
 * accountType 100 is a sign-in with a password, 300 a sign-in with an access token.
 */
public class LoginData implements Parcelable {
    public static final int TYPE_CREDENTIALS = 100;
    public static final int TYPE_ACCESS_TOKEN = 300;

    private int accountType;
    private String domain;
    private String email;
    private String phoneNumber;
    private String credential;
    private String accessToken;
    private String accountId;
    private String verificationType;
    private String verificationCode;

    public LoginData(int accountType) {
        this.accountType = accountType;
    }

    public LoginData() {
        this(TYPE_CREDENTIALS);
    }

    protected LoginData(Parcel in) {
        accountType = in.readInt();
        domain = in.readString();
        email = in.readString();
        phoneNumber = in.readString();
        credential = in.readString();
        accessToken = in.readString();
        accountId = in.readString();
        verificationType = in.readString();
        verificationCode = in.readString();
    }

    /** Takes every value of the other one; used when a page receives the data of the page before. */
    public void copyFrom(LoginData other) {
        accountType = other.accountType;
        domain = other.domain;
        email = other.email;
        phoneNumber = other.phoneNumber;
        credential = other.credential;
        accessToken = other.accessToken;
        accountId = other.accountId;
        verificationType = other.verificationType;
        verificationCode = other.verificationCode;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** The password typed on the sign-in page. */
    public String getCredential() {
        return credential;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /** "email" or "phone": where the verification code was sent. */
    public String getVerificationType() {
        return verificationType;
    }

    public void setVerificationType(String verificationType) {
        this.verificationType = verificationType;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(accountType);
        dest.writeString(domain);
        dest.writeString(email);
        dest.writeString(phoneNumber);
        dest.writeString(credential);
        dest.writeString(accessToken);
        dest.writeString(accountId);
        dest.writeString(verificationType);
        dest.writeString(verificationCode);
    }

    public static final Creator<LoginData> CREATOR = new Creator<LoginData>() {
        @Override
        public LoginData createFromParcel(Parcel in) {
            return new LoginData(in);
        }

        @Override
        public LoginData[] newArray(int size) {
            return new LoginData[size];
        }
    };
}
