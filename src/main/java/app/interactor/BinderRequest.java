/*
 * Bundles the inputs of one binder request into final fields: a BinderController, a MediaItem, a
 * type and flags, a title and description, a member list, file content, a ChatMessage and a
 * response Callback.
 */
package app.interactor;

import java.util.List;

import app.content.FileContent;
import app.model2.MediaItem;

public final class BinderRequest implements ResultCallback {
    public final BinderController request;
    public final MediaItem listener;
    public final int type;
    public final int flags;
    public final String title;
    public final String description;
    public final List members;
    public final FileContent callback;
    public final ChatMessage binderInfo;
    public final Callback responseCallback;

    public BinderRequest(BinderController request, MediaItem listener, int type, int flags,
                         String title, String description, List members, FileContent callback,
                         ChatMessage binderInfo, Callback responseCallback) {
        // The constructor stores each argument as given, with no null checks and no copying, so
        // the caller shares the members list with this object.
        this.request = request;
        this.listener = listener;
        this.type = type;
        this.flags = flags;
        this.title = title;
        this.description = description;
        this.members = members;
        this.callback = callback;
        this.binderInfo = binderInfo;
        this.responseCallback = responseCallback;
    }
}
