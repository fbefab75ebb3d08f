// Stand-in for the meeting media SDK's chat component contract (the SDK can't be had here): the
// app implements it (app.chat2.ChatProvider) to give a meet its chat messages and files and to send
// new ones; the SDK listens for chats added and deleted.
package com.belrazo.meetsdk;

import java.util.List;

import app.callbacks.DataListener;
import app.files.FileInfo;
import entity.ChatMessage;

public interface SelectionListener {

    /** Told when chat items (messages, files) are added to or deleted from the meet's chat. */
    interface ChatEventListener {
        void onChatsAdded(SelectionListener component, List<SessionItem> chats);

        void onChatsDeleted(SelectionListener component, List<SessionItem> chats);
    }

    List<SessionItem> getMessages();

    void setCommentSender(DataListener<ChatMessage> sender);

    void sendFile(FileInfo file, MeetCallback<Void> callback);

    void sendMessage(String text, ChatMessage message, MeetCallback<Void> callback);
}
