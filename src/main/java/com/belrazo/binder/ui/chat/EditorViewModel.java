package com.belrazo.binder.ui.chat;

import androidx.lifecycle.ViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import layer.LayerHolder;

/**
 * The text being written in MentionDialog, shared with the input it came from: the dialog starts
 * from the input's text, gives each change back (text, then selection) and sends through the
 * input's send handler.
 */
public class EditorViewModel extends ViewModel {
    private LayerHolder mentionAdapter;
    private String initialText;
    private Function1<CharSequence, Unit> textUpdater;
    private Function1<CharSequence, Unit> selectionUpdater;
    private Function1<String, Unit> sendHandler;

    public LayerHolder getMentionAdapter() {
        return mentionAdapter;
    }

    public void setMentionAdapter(LayerHolder mentionAdapter) {
        this.mentionAdapter = mentionAdapter;
    }

    public String getInitialText() {
        return initialText;
    }

    public void setInitialText(String initialText) {
        this.initialText = initialText;
    }

    public void setTextUpdater(Function1<CharSequence, Unit> textUpdater) {
        this.textUpdater = textUpdater;
    }

    public void setSelectionUpdater(Function1<CharSequence, Unit> selectionUpdater) {
        this.selectionUpdater = selectionUpdater;
    }

    public void setSendHandler(Function1<String, Unit> sendHandler) {
        this.sendHandler = sendHandler;
    }

    /** The text changed in the dialog: the input shows it, with the same selection. */
    public void update(CharSequence text) {
        if (textUpdater != null) {
            textUpdater.invoke(text);
        }
        if (selectionUpdater != null) {
            selectionUpdater.invoke(text);
        }
    }

    public void send(String message) {
        if (sendHandler != null) {
            sendHandler.invoke(message);
        }
    }
}
