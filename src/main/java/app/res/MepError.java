/*
 * Lists the error codes and messages handed to callers. Each constant carries a fixed numeric code
 * and text, read through the two getters.
 */
package app.res;

/**
 * Codes do not follow declaration order. For example, MEPNetworkError has ordinal 5 but code 104,
 * so ordinal() and getErrorCode() differ.
 */
public enum MepError {
    MEPDomainsError(101, "domains not found"),
    MEPInvalidAccountError(102, "invalid account"),
    MEPNotLinkedError(103, "account not linked"),
    MEPObjectNotFoundError(105, "object not found"),
    MEPMeetEndedError(106, "meet already ended"),
    MEPNetworkError(104, "cannot connect to server"),
    MEPUnknownError(108, "unknown error"),
    MEPAuthorizedError(109, "invalid account type"),
    MEPAccountDisabledError(110, "account not active"),
    MEPAccountLockedError(111, "account locked"),
    MEPPermissionError(107, "permission denied"),
    MEPIncorrectMeetPasswordError(112, "incorrect meet password"),
    MEPAnotherMeetInProgressError(113, "Unable to join the meeting. Another meeting is in progress."),
    MEPInvalidParamError(114, "invalid parameter"),
    MEPMeetLockedError(115, "meet locked");

    private int errorCode;
    private String errorMessage;

    private MepError(int code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
