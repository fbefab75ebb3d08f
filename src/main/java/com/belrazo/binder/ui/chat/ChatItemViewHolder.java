package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.SpannableStringBuilder;

import app.model2.Feed;
import contact.FeedRecord;

/**
 * What the chat list asks of the chat it shows (the chat presenter): the ids of its binder,
 * whether rows are highlighted, and the texts of a row (a message's text, an event's title).
 */
public interface ChatItemViewHolder {

    /** The board id of the chat (the key of its ChatController in ObjectCache). */
    String getId();

    String getBinderId();

    boolean isHighlighted();

    String getFeedTitle(Feed feed);

    /** The one-line title of an event row. */
    SpannableStringBuilder buildTitle(Context context, FeedRecord record);

    /** The text of a message row. */
    SpannableStringBuilder buildFeedText(Context context, FeedRecord record);
}
