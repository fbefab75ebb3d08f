package com.belrazo.binder.ui.chat;

import app.model2.ChatConfig;
import core.AppContext;

/**
 * The signed-in user as the chat screen sees it.
 */
public final class ChatSession {
    private ChatSession() {
    }

    public static ChatConfig getCurrentUser() {
        return AppContext.getInstance().getCurrentUser();
    }
}
