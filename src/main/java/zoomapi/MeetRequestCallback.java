package zoomapi;

/**
 * The recording settings of the connected meeting account: which kinds of recording it allows and
 * the kind a new meeting records with ("none", "local" or "cloud").
 */
public class MeetRequestCallback {
    public boolean localRecording;
    public boolean cloudRecording;
    public String autoRecording = "none";

    public boolean isLocalRecordingAllowed() {
        return localRecording;
    }

    public boolean isCloudRecordingAllowed() {
        return cloudRecording;
    }

    public String getRecordType() {
        return autoRecording;
    }

    public void setRecordType(String recordType) {
        this.autoRecording = recordType;
    }
}
