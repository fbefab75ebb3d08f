/*
 * Carries sign-up details between pages as a Parcelable, with a getter and setter for each field.
 * copyFrom copies all of them into an existing instance. writeToParcel and the parcel constructor
 * turn an instance into a parcel and back, and both walk the twelve fields in the same order. That
 * shared order is what lets CREATOR rebuild an object with the same field values.
 */
package app.login;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the sign-up pages collect and pass on: the email or phone of the new account, the name and
 * password, and for an invited user the invitation token and code. signupType 100 is a new user
 * signing up alone, 200 a user accepting an invitation.
 */
public class SignupData implements Parcelable {
    public static final int TYPE_NEW_USER = 100;
    public static final int TYPE_INVITED_USER = 200;

    /**
     * A fresh instance is a new user of type 100; the parcel constructor and copyFrom overwrite
     * both.
     */
    private int signupType = TYPE_NEW_USER;
    /**
     * Kept apart from signupType; nothing here keeps the two in step.
     */
    private boolean newUser = true;
    private String email;
    private String phoneNumber;
    private String firstName;
    private String lastName;
    private String password;
    private String inviteToken;
    private String inviteCode;
    private String accountId;
    private String verificationType;
    private String verificationCode;

    public SignupData() {
    }

    /**
     * Reads the fields in exactly writeToParcel's order, since a parcel holds no names; a field
     * added to one but not the other shifts every later read.
     */
    protected SignupData(Parcel in) {
        signupType = in.readInt();
        // Booleans travel as ints: writeToParcel writes 1 or 0, and any nonzero value reads back
        // as true.
        newUser = in.readInt() != 0;
        email = in.readString();
        phoneNumber = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        password = in.readString();
        inviteToken = in.readString();
        inviteCode = in.readString();
        accountId = in.readString();
        verificationType = in.readString();
        verificationCode = in.readString();
    }

    /**
     * Copies every field, including the type and newUser, so this ends the same as o; a null o
     * throws NullPointerException at the first read.
     */
    public void copyFrom(SignupData o) {
        signupType = o.signupType;
        newUser = o.newUser;
        email = o.email;
        phoneNumber = o.phoneNumber;
        firstName = o.firstName;
        lastName = o.lastName;
        password = o.password;
        inviteToken = o.inviteToken;
        inviteCode = o.inviteCode;
        accountId = o.accountId;
        verificationType = o.verificationType;
        verificationCode = o.verificationCode;
    }

    public int getSignupType() {
        return signupType;
    }

    /**
     * Takes any int; only 100 and 200 have constants.
     */
    public void setSignupType(int signupType) {
        this.signupType = signupType;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInviteToken() {
        return inviteToken;
    }

    public void setInviteToken(String inviteToken) {
        this.inviteToken = inviteToken;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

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
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel constructor's read order; keep the two lists aligned.
        dest.writeInt(signupType);
        dest.writeInt(newUser ? 1 : 0);
        dest.writeString(email);
        dest.writeString(phoneNumber);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(password);
        dest.writeString(inviteToken);
        dest.writeString(inviteCode);
        dest.writeString(accountId);
        dest.writeString(verificationType);
        dest.writeString(verificationCode);
    }

    /**
     * Android unparcels through this static CREATOR: createFromParcel delegates to the protected
     * constructor, and newArray returns an array of nulls of the given size.
     */
    public static final Creator<SignupData> CREATOR = new Creator<SignupData>() {
        @Override
        public SignupData createFromParcel(Parcel in) {
            return new SignupData(in);
        }

        @Override
        public SignupData[] newArray(int size) {
            return new SignupData[size];
        }
    };
}
