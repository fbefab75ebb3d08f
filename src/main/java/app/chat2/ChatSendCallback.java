package app.chat2;

import callbacks.DeliveryCallback;

import com.belrazo.meetsdk.MeetCallback;

import entity.ChatMessage;

/**
 * Holds one send: the provider, the raw text, the ChatMessage built from it and the caller's
 * callback; fields are never reassigned.
 */
public final class ChatSendCallback implements DeliveryCallback {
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
}
