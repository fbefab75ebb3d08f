package meetservice;

import android.os.Parcel;
import android.os.Parcelable;

import app.meet.MeetInfo;
import app.model2.UserBinder;

/**
 * The meeting info of a meet the service side joined or started (MepClientInternal.joinMeet):
 * a MeetInfo, so the call screens that take a MeetInfo take it too.
 */
public class ServiceMeetInfoImpl extends MeetInfo {
    public static final Parcelable.Creator<ServiceMeetInfoImpl> CREATOR = new Parcelable.Creator<ServiceMeetInfoImpl>() {
        @Override
        public ServiceMeetInfoImpl createFromParcel(Parcel in) {
            return new ServiceMeetInfoImpl(MeetInfo.CREATOR.createFromParcel(in).getMeet());
        }

        @Override
        public ServiceMeetInfoImpl[] newArray(int size) {
            return new ServiceMeetInfoImpl[size];
        }
    };

    public ServiceMeetInfoImpl(UserBinder meet) {
        super(meet);
    }
}
