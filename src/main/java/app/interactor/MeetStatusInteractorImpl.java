/*
 * Subscribes to join-status events for one meet and turns each event into a call on a
 * ConversationCallback. onEvent has to run first to store the meet key and the callback: onRefresh
 * reads the key when it builds the SUBSCRIBE_MEET_JOIN_STATUS request, and the update handler
 * reads the callback when events arrive. onRefresh stores a fresh random request id, registers the
 * handler under it and subscribes. onClose, which onLoaded also calls, sends the matching
 * unsubscribe request under that id and then clears it, so a second close does nothing.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.client.SdkClient;
import app.util.StringUtils;
import core.AppContext;

public class MeetStatusInteractorImpl implements ConversationListener {
    private static final String TAG = "MeetStatusInteractorImpl";
    /**
     * Read from AppContext once, when the object is built. The same client registers, subscribes,
     * sends and unsubscribes.
     */
    private SdkClient client = AppContext.getClient();
    private String meetKey;
    private ConversationCallback listener;
    /**
     * Set by onRefresh and cleared by onClose. onClose treats it as the is-subscribed test.
     */
    private String requestId;

    @Override
    public void onLoaded() {
        // When loading finishes, the subscription is ended rather than started.
        onClose();
    }

    @Override
    public void onRefresh() {
        final Request req = new Request("SUBSCRIBE_MEET_JOIN_STATUS");
        // Each call replaces the stored id, and onClose cancels only the id it holds at that
        // moment.
        requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.put("meet_key", meetKey);
        Log.i(TAG, "subscribe: req={}", req);
        // The handler is registered before subscribe is sent, so updates for this id already have
        // a receiver when they arrive.
        client.registerSubscription(requestId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String message) {
                // Updates that are not successful, or have no data or no event list, are dropped
                // without any call on the listener.
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        List<ResponseData> events = data.getList("event");
                        if (events != null) {
                            // Each event maps to one listener call, and unknown names are ignored.
                            // rsvp_status is passed to onUserNotJoin and onError only.
                            for (ResponseData event : events) {
                                String name = event.getString("name");
                                int status = event.getInt("rsvp_status");
                                Log.d(TAG, "subscribe: eventName={}, rsvpStatus={}", name, status);
                                if ("MEET_STATUS_USER_NOT_JOINED".equals(name)) {
                                    if (listener != null) listener.onUserNotJoin(status, 0L);
                                } else if ("MEET_ENDED".equals(name)) {
                                    if (listener != null) listener.onMeetEnded();
                                } else if ("MEET_STATUS_USER_DID_DECLINED".equals(name)) {
                                    if (listener != null) listener.onUserDeclined();
                                } else if ("MEET_STATUS_USER_DID_JOINED".equals(name)) {
                                    if (listener != null) listener.onUserJoined();
                                } else if ("MEET_RSVP_STATUS_UPDATED".equals(name)) {
                                    if (listener != null) listener.onError(status);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onResponse(Response response, String message) {

            }
        });
        client.subscribe(req);
    }

    @Override
    public void onClose() {
        if (!StringUtils.isEmpty(requestId)) {
            Request request = new Request("UNSUBSCRIBE_MEET_JOIN_STATUS");
            request.setRequestId(requestId);
            request.put("meet_key", meetKey);
            // No callback is given, so the reply to the unsubscribe request is never seen. The
            // local subscription is removed right after, whatever the reply.
            client.sendRequest(request, null);
            client.unsubscribe(requestId);
            requestId = null;
        }
    }

    @Override
    public void onEvent(String conversationId, ConversationCallback callback) {
        meetKey = conversationId;
        listener = callback;
    }
}
