package meet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.model2.UserBinder;

/**
 * Something the user asked for before signing in, kept in the sign-in page's intent and done once
 * signed in: type 100 opens a link (uri, or the link in text, or a join token), type 200 hands a
 * share (the original ACTION_SEND intent) back to the app.
 */
public class PendingTask implements Parcelable {
    public static final int TYPE_LINK = 100;
    public static final int TYPE_SHARE = 200;

    private final int type;
    private Uri uri;
    private String text;
    private Intent intent;
    private String token;
    /** For a meeting link: the domain it belongs to, the meeting when known, how to enter it. */
    private String domain;
    private UserBinder meetBinder;
    private boolean autoJoin;
    private boolean startMeet;

    public PendingTask(int type) {
        this.type = type;
    }

    public PendingTask(int type, Uri uri) {
        this(type);
        this.uri = uri;
    }

    /** A tapped notification to replay once signed in. */
    public PendingTask(Intent intent) {
        this(TYPE_SHARE);
        this.intent = intent;
    }

    protected PendingTask(Parcel in) {
        type = in.readInt();
        uri = in.readParcelable(Uri.class.getClassLoader());
        text = in.readString();
        intent = in.readParcelable(Intent.class.getClassLoader());
        token = in.readString();
        domain = in.readString();
        meetBinder = in.readParcelable(UserBinder.class.getClassLoader());
        autoJoin = in.readByte() != 0;
        startMeet = in.readByte() != 0;
    }

    public int getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** The link the task was made from. */
    public Uri getOriginalUri() {
        return uri;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public UserBinder getMeetBinder() {
        return meetBinder;
    }

    public void setMeeting(UserBinder meetBinder) {
        this.meetBinder = meetBinder;
    }

    public boolean isAutoJoin() {
        return autoJoin;
    }

    public boolean isStartMeet() {
        return startMeet;
    }

    /** Does the task from a signed-in activity: the link or share goes back through its own entry activity. */
    public void run(Activity activity) {
        if (intent != null) {
            activity.startActivity(new Intent(intent).setPackage(activity.getPackageName()));
        } else if (uri != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName()));
        } else if (text != null) {
            Uri link = Uri.parse(text.trim());
            if (link.getScheme() != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, link).setPackage(activity.getPackageName()));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeParcelable(uri, flags);
        dest.writeString(text);
        dest.writeParcelable(intent, flags);
        dest.writeString(token);
        dest.writeString(domain);
        dest.writeParcelable(meetBinder, flags);
        dest.writeByte((byte) (autoJoin ? 1 : 0));
        dest.writeByte((byte) (startMeet ? 1 : 0));
    }

    public static final Creator<PendingTask> CREATOR = new Creator<PendingTask>() {
        @Override
        public PendingTask createFromParcel(Parcel in) {
            return new PendingTask(in);
        }

        @Override
        public PendingTask[] newArray(int size) {
            return new PendingTask[size];
        }
    };
}
