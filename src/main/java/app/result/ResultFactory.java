package app.result;

import com.belrazo.meetsdk.MeetSdkError;

/**
 * Builds the SDK error value from a raw error code (and the server's message, when there is one).
 */
public class ResultFactory {

    public static MeetSdkError fromCode(int errorCode) {
        return new MeetSdkError(errorCode, null);
    }

    public static MeetSdkError fromError(int errorCode, String errorMessage) {
        return new MeetSdkError(errorCode, errorMessage);
    }
}
