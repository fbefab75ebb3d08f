/*
 * Adapts the running MeetManager meeting to the CallSession interface. It keeps the meet and a
 * ServiceMeetInfoImpl built from it. The participants come live from MeetManager on each call.
 * leaveMeet and endMeet forward to MeetManager, and resultTo turns its SdkCallback results into
 * Callback2 results. Only the meeting info is parcelled, and restoring rebuilds the session around
 * the same meet.
 */
package meetservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SDKException;
import com.belrazo.meetsdk.SdkCallback;

import java.util.ArrayList;
import java.util.List;

import app.api.CallParticipant;
import app.interactor.Callback2;
import app.meet.MeetParticipant;
import app.model2.SessionRoster;
import app.model2.UserBinder;
import app.session.CallSession;
import call.CallConnection;

/**
 * The session of a meet the service side joined or started (MepClientInternal.joinMeet). It works
 * on the meeting MeetManager runs; the callbacks of leaveMeet and endMeet get this meet's id.
 */
public class ServiceCallSessionImpl implements CallSession {
    public static final Parcelable.Creator<ServiceCallSessionImpl> CREATOR = new Parcelable.Creator<ServiceCallSessionImpl>() {
        @Override
        public ServiceCallSessionImpl createFromParcel(Parcel in) {
            // Reads what writeToParcel wrote, only the meeting info, and the constructor then
            // builds a new ServiceMeetInfoImpl from its meet.
            return new ServiceCallSessionImpl(ServiceMeetInfoImpl.CREATOR.createFromParcel(in).getMeet());
        }

        @Override
        public ServiceCallSessionImpl[] newArray(int size) {
            return new ServiceCallSessionImpl[size];
        }
    };
    private final UserBinder meet;
    private final ServiceMeetInfoImpl meetInfo;

    public ServiceCallSessionImpl(UserBinder meet) {
        this.meet = meet;
        this.meetInfo = new ServiceMeetInfoImpl(meet);
    }

    @Override
    public CallConnection getMeetInfo() {
        return meetInfo;
    }

    @Override
    public List<CallParticipant> getParticipants() {
        // A new list is built on each call, and it is empty when MeetManager reports no
        // participants.
        List<CallParticipant> list = new ArrayList<>();
        for (Participant p : MeetManager.getInstance().getParticipants()) {
            // Only SessionRoster participants are included, each wrapped in a MeetParticipant;
            // other Participant types are dropped.
            if (p instanceof SessionRoster) {
                list.add(new MeetParticipant((SessionRoster) p));
            }
        }
        return list;
    }

    @Override
    public void leaveMeet(Callback2<String> callback) {
        MeetManager.getInstance().leaveMeet(resultTo(callback));
    }

    @Override
    public void endMeet(Callback2<String> callback) {
        MeetManager.getInstance().endMeet(resultTo(callback));
    }

    private SdkCallback<Void> resultTo(final Callback2<String> callback) {
        // The meet id is read when leave or end is requested and is returned on success, because
        // the SDK result itself is Void.
        final String meetId = meetInfo.getMeetId();
        return new SdkCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // A null callback is allowed, and the outcome is then dropped.
                if (callback != null) {
                    callback.onSuccess(meetId);
                }
            }

            @Override
            public void onFailed(SDKException error) {
                if (callback != null) {
                    // The SDK's error code and message are passed through unchanged.
                    callback.onError(error.getErrorCode(), error.getMessage());
                }
            }
        };
    }

    @Override
    public void close() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the meeting info is written; CREATOR rebuilds the session from it.
        meetInfo.writeToParcel(dest, flags);
    }
}
