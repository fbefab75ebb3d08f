package com.belrazo.binder.ui.chat;

/**
 * What the chat screen and the binder-actions screen have in common as views of a binder.
 */
public interface ChatViewBase {
}
