package sdkapi;

/**
 * What the host app hears about meetings (MepClientInternal.setMeetListener). setState is called
 * when the user signs in (with null: no meeting state yet).
 */
public interface MeetListener {
    void setState(Object state);
}
