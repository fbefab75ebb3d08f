package controller;

import app.call3.StartParams;
import app.interactor.Callback2;
import app.model2.UserBinder;
import call.CallConnection;
import callapi.Call;
import peer.Peer;

/**
 * Starts a call with one person (in a new meet, or in the meet of binder) and joins a call one was
 * invited to; the call reaches the callback once it is ready.
 */
public interface CallController {

    void startCall(UserBinder binder, Peer peer, String topic, StartParams params, Callback2<Call> callback);

    void joinCall(CallConnection connection, Callback2<Call> callback);
}
