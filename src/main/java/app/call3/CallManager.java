/*
 * Holds the one active Call for the process and relays its listener callbacks onto the default
 * EventBus as CallEvent objects. setCall, or setActiveCall which delegates to it, swaps the
 * tracked call: the previous call loses this listener and the new one gains it. onCallEnded
 * detaches and clears the call through reset. Only peer updates and state changes are posted; the
 * started, prepared and connected callbacks do nothing. Each event carries an EventType, and
 * state-change events also carry the new CallState as payload.
 */
package app.call3;


import org.greenrobot.eventbus.EventBus;
import callapi.Call;
import call.CallState;

/**
 * A singleton class for managing the call.
 */
public class CallManager implements Call.CallListener {

    private Call call;
    /**
     * Set through setSessionState and put back to 0 by reset.
     */
    private int sessionState;

    /**
     * Detaches this manager from the call before dropping the reference, so an ended call stops
     * delivering callbacks here.
     */
    private void reset() {
        if (call != null) {
            call.setListener(null);
            call = null;
        }
        sessionState = 0;
    }

    public static CallManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void onCallStarted(Call call) {

    }

    @Override
    public void onCallPrepared(Call call) {

    }

    @Override
    public void onCallConnected(Call call) {

    }

    @Override
    public void onPeerUpdated() {
        // Uses the tracked call field rather than a parameter, so with no call set the event
        // carries null.
        CallEvent event = new CallEvent(call, EventType.PEER_UPDATED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallStateChanged(CallState state) {
        CallEvent event = new CallEvent(call, EventType.CALL_STATE_CHANGED);
        event.setPayload(state);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallEnded(Call call) {
        reset();
    }

    public Call getCall() {
        return call;
    }

    public void setActiveCall(Call call) {
        setCall(call);
    }

    public void setCall(Call call) {
        // Setting the same call again skips the detach, so only a different previous call loses
        // this listener.
        if (this.call != null && this.call != call) {
            this.call.setListener(null);
        }
        this.call = call;
        // Registers as listener only for a non-null call. Passing null clears the field after detaching the previous call.
        if (this.call != null) {
            call.setListener(this);
        }
    }

    public void setSessionState(int sessionState) {
        this.sessionState = sessionState;
    }

    private CallManager() {
    }

    public enum EventType {
        MEET_STARTED,
        ENDED,
        CALL_STATE_CHANGED,
        PEER_UPDATED
    }

    private static class InstanceHolder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and JVM class
         * initialization runs that exactly once.
         */
        private static final CallManager INSTANCE = new CallManager();
    }

    public static class CallEvent {

        private Call call;
        private EventType type;
        private Object payload;

        public CallEvent(Call call, EventType type) {
            this.call = call;
            this.type = type;
        }

        public EventType getType() {
            return type;
        }

        public void setPayload(Object payload) {
            this.payload = payload;
        }

        public Object getPayload() {
            return payload;
        }
    }
}
