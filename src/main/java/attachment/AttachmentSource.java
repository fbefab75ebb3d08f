package attachment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How an attachment that must be read is shown in the page view (extra
 * "MandatoryReadAttachmentVO.KEY"): the label of the close button, whether a hint shows, the hint,
 * and whether the close button waits for a minimum read time.
 */
public class AttachmentSource implements Parcelable {
    public String actionLabel;
    public boolean showHint;
    public String hintText;
    public boolean hasMinimumReadTime;

    public AttachmentSource() {
    }

    protected AttachmentSource(Parcel in) {
        actionLabel = in.readString();
        showHint = in.readByte() != 0;
        hintText = in.readString();
        hasMinimumReadTime = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actionLabel);
        dest.writeByte((byte) (showHint ? 1 : 0));
        dest.writeString(hintText);
        dest.writeByte((byte) (hasMinimumReadTime ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AttachmentSource> CREATOR = new Creator<AttachmentSource>() {
        @Override
        public AttachmentSource createFromParcel(Parcel in) {
            return new AttachmentSource(in);
        }

        @Override
        public AttachmentSource[] newArray(int size) {
            return new AttachmentSource[size];
        }
    };
}
