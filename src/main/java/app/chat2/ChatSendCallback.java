package app.chat2;

import app.interactor.ResultCallback;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

import entity.ChatMessage;

/**
 * Holds one send: the provider, the raw text, the ChatMessage built from it and the caller's
 * callback; fields are never reassigned. The comment sender's answer reaches the caller's callback.
 */
public final class ChatSendCallback implements ResultCallback<Boolean> {
    public final String text;
    public final ChatProvider provider;
    public final ChatMessage message;
    public final MeetCallback callback;

    public ChatSendCallback(ChatProvider provider, String text, ChatMessage message, MeetCallback callback) {
        this.provider = provider;
        this.text = text;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Boolean delivered) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        if (callback != null) {
            callback.onError(new MeetError(errorCode, message));
        }
    }
}
