/*
 * Turns a multi-token auto-complete input into a mention field. After each edit, checkMention
 * tests whether the cursor sits in a token that begins with an "@" at the text's start or after
 * whitespace. It tells the listener when a mention begins, what follows the "@" as it changes, and
 * when the cursor is no longer in it. enoughToFilter uses the same test, so suggestions drop down
 * only inside such a token. MentionTokenizer tells the base class where the token lies, and the
 * base class replaces it with the picked suggestion plus a space. A separate listener hears delete
 * pressed on an empty field.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.MultiAutoCompleteTextView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

/**
 * Message input that offers the members of its adapter when "@" is typed: the word after "@"
 * before the cursor is the mention prefix; picking a member replaces it with "@Name ".
 * The listener hears each prefix and the end of the mention.
 */
public class EmojiconAutoMentionedTextView extends AppCompatMultiAutoCompleteTextView {

    /**
     * A mention beginning (onMentionStart), being typed (onMention, also known as onMentionChanged,
     * onMentionQuery, onMentionQueryChanged and onMentionTextChanged) and its
     * end (onMentionClosed, onMentionDismiss, onMentionDismissed, onMentionEnd, onMentionCleared). Each default
     * passes on to the next name, so a listener overrides the one it uses.
     */
    public interface OnAutoMentionedListener {
        /**
         * checkMention calls only onMention. Each default forwards to the next name down to
         * onMentionTextChanged, which does nothing, so overriding any one name in the chain
         * receives the prefix, while names later in the chain no longer get it.
         */
        default void onMention(CharSequence prefix) {
            onMentionChanged(prefix);
        }

        default void onMentionChanged(CharSequence prefix) {
            onMentionQuery(prefix);
        }

        default void onMentionQuery(CharSequence prefix) {
            onMentionQueryChanged(prefix);
        }

        default void onMentionQueryChanged(CharSequence prefix) {
            onMentionTextChanged(prefix);
        }

        default void onMentionTextChanged(CharSequence prefix) {
        }

        /** A mention began ("@" typed). */
        default void onMentionStart() {
        }

        /**
         * checkMention calls only onMentionClosed; this chain forwards the same way and ends at
         * onMentionCleared.
         */
        default void onMentionClosed() {
            onMentionDismiss();
        }

        default void onMentionDismiss() {
            onMentionDismissed();
        }

        default void onMentionDismissed() {
            onMentionEnd();
        }

        default void onMentionEnd() {
            onMentionCleared();
        }

        default void onMentionCleared() {
        }
    }

    /**
     * Same contract under another name; either kind can be passed to setOnAutoMentionedListener.
     */
    public interface AutoMentionListener extends OnAutoMentionedListener {
    }

    public interface MentionListener extends OnAutoMentionedListener {
    }

    /** Delete pressed while the input is empty. */
    public interface DelKeyEventListener {
        void onDelKeyEvent();
    }

    private OnAutoMentionedListener mentionListener;
    private DelKeyEventListener delKeyEventListener;
    /**
     * True from a mention's start until it closes, so onMentionStart fires once per mention and
     * not after every edit.
     */
    private boolean mentioning;

    public EmojiconAutoMentionedTextView(Context context) {
        this(context, null);
    }

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.autoCompleteTextViewStyle);
    }

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setThreshold(1);
        setTokenizer(new MentionTokenizer());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every text change, including the one a picked suggestion makes.
                checkMention();
            }
        });
    }

    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        this.mentionListener = listener;
    }

    public void setDelKeyEventListener(DelKeyEventListener listener) {
        this.delKeyEventListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a delete on an empty field is reported, and the key still goes on to the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_DEL && delKeyEventListener != null && TextUtils.isEmpty(getText())) {
            delKeyEventListener.onDelKeyEvent();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void checkMention() {
        CharSequence text = getText();
        int cursor = getSelectionEnd();
        // A selection end of -1 counts as no mention.
        int start = cursor < 0 ? -1 : MentionTokenizer.mentionStart(text, cursor);
        if (start >= 0) {
            boolean started = !mentioning;
            mentioning = true;
            if (mentionListener != null) {
                if (started) {
                    mentionListener.onMentionStart();
                }
                // The prefix excludes the "@": for "hi @jo" with the cursor at the end, start is 3
                // and the prefix is "jo"; right after typing "@" it is empty.
                mentionListener.onMention(text.subSequence(start + 1, cursor));
            }
        } else if (mentioning) {
            // Leaving the token closes the mention once: typing a space, deleting the "@", or
            // picking a suggestion, whose added space puts whitespace before the cursor.
            mentioning = false;
            if (mentionListener != null) {
                mentionListener.onMentionClosed();
            }
        }
    }

    @Override
    public boolean enoughToFilter() {
        Editable text = getText();
        int cursor = getSelectionEnd();
        // Replaces the base class's length check: filtering runs only while the cursor is in a
        // mention token, and a lone "@" is enough. The base class then filters on the token from
        // the "@" to the cursor.
        return text != null && cursor >= 0 && MentionTokenizer.mentionStart(text, cursor) >= 0;
    }

    /** A mention token runs from "@" (at the start or after a space) to the cursor, without spaces. */
    static class MentionTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        static int mentionStart(CharSequence text, int cursor) {
            for (int i = cursor - 1; i >= 0; i--) {
                char c = text.charAt(i);
                if (c == '@') {
                    return (i == 0 || Character.isWhitespace(text.charAt(i - 1))) ? i : -1;
                }
                if (Character.isWhitespace(c)) {
                    return -1;
                }
            }
            return -1;
        }

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int start = mentionStart(text, cursor);
            // Outside a mention the token is empty, with its start at the cursor.
            return start >= 0 ? start : cursor;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            // The token ends at the first whitespace at or after the cursor, or at the text's end.
            while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // The added space ends the token, which makes checkMention close the mention.
            return text + " ";
        }
    }
}
