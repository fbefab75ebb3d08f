package com.belrazo.mepsdk.timeline;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.chatsearch.BinderCallback;
import app.model2.UserBinder;
import app.workspace.MepCoreManager;

/**
 * Searches the user's chats by name (the chats the app keeps in sync); what is found goes to the
 * callback, then onComplete. A cancelled search delivers nothing.
 */
public class Attachable {
    private final BinderCallback callback;
    private boolean cancelled;
    private boolean empty = true;

    public Attachable(BinderCallback callback) {
        this.callback = callback;
    }

    public void search(String key) {
        cancelled = false;
        String query = key == null ? "" : key.trim().toLowerCase(Locale.getDefault());
        List<UserBinder> found = new ArrayList<>();
        for (UserBinder binder : MepCoreManager.getInstance().getConversationManager()) {
            String name = binder.getDisplayName();
            if (TextUtils.isEmpty(query) || (name != null && name.toLowerCase(Locale.getDefault()).contains(query))) {
                found.add(binder);
            }
        }
        empty = found.isEmpty();
        if (!cancelled && callback != null) {
            callback.onBindersLoaded(found);
            callback.onComplete();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /** Forgets the last search. */
    public void reset() {
        cancelled = false;
        empty = true;
    }

    /** The last search found no chat (true before any search). */
    public boolean isEmpty() {
        return empty;
    }
}
