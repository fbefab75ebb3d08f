/*
 * Declares two asynchronous updates of one call log: its status alone, or its status together with
 * a video page URL and a video server.
 */
package app.interactor;

import app.model2.CallLog;

/**
 * The current user's call logs.
 */
public interface ContactInteractor {

    void updateCallLogStatus(CallLog callLog, int status, ResultCallback<Void> callback);

    void updateCallLogDetails(CallLog callLog, int status, String videoPageUrl, String videoServer,
                              ResultCallback<Void> callback);
}
