/*
 * Adapts a User to the Peer interface. The constructor copies its identity, name, contact and
 * status fields once, while equality, hashing, the display name and the avatar still go through
 * the wrapped User. An avatar comes from a local label when one exists and otherwise from
 * AvatarFetcher. Parcelling keeps only the user's id and object id, so a model rebuilt from a
 * Parcel wraps a User holding just those two values.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model2.User;

import app.util2.AvatarUtil;

import peer.Peer;

import app.interactor.Callback2;

public class UserModel implements Peer {
    private final static String TAG = "h";

    public final static Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel source) {
            // Reads in the order writeToParcel writes: the id first, then the value stored as the
            // object id.
            String id = source.readString();
            String orgId = source.readString();
            User user = new User();
            user.setId(id);
            user.setObjectId(orgId);
            return new UserModel(user);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };
    private long version;
    /**
     * Set by each fetchAvatar call to the local label, which may be empty.
     */
    private String avatarPath;

    private final String uniqueId;
    private final String orgId;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String title;
    private final boolean online;
    private final boolean myself;

    private final User userData;

    /**
     * The fields are copied once here, so later changes to the User are not seen by the getters
     * that return them.
     */
    public UserModel(User user) {
        version = user.getVersion();
        userData = user;

        uniqueId = user.getUniqueId();
        orgId = user.getOrgId();
        firstName = user.getFirstName();
        lastName = user.getLastName();
        myself = user.isMyself();
        email = user.getEmail();
        title = user.getTitle();
        online = user.isOnline();
    }

    public User getUserData() {
        return userData;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isMyself() {
        return myself;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserModel user = (UserModel) o;

        // Two models are equal when their wrapped Users are equal; hashCode delegates to the same
        // object.
        return userData.equals(user.userData);

    }

    @Override
    public void fetchAvatar(final Callback2<String> callback) {
        avatarPath = AvatarUtil.getAvatarLabel(userData);
        if (!TextUtils.isEmpty(avatarPath)) {
            Log.i(TAG, "fetchAvatar(), fetch avatar directly.");
            callback.onCompleted(avatarPath);
        } else {
            Log.i(TAG, "fetchAvatar(), fetch avatar from server.");
            AvatarFetcher.fetchAvatar2(userData.getObjectId(), userData.getId(), callback);
        }
    }

    /**
     * The name is known locally: it is reported at once.
     */
    @Override
    public void fetchName(Callback2<String> callback) {
        // A null callback is ignored.
        if (callback != null) {
            callback.onCompleted(userData.getDisplayName());
        }
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public int hashCode() {
        return userData.hashCode();
    }

    @Override
    public String toString() {
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mOrgID='" + orgId + '\'' +
                ", mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mEmail='" + email + '\'' +
                ", mTitle='" + title + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mIsOnline='" + online + '\'' +
                ", isMyself='" + myself + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these two values are written, and CREATOR reads them back in this order.
        dest.writeString(userData.getId());
        dest.writeString(userData.getObjectId());
    }
}
