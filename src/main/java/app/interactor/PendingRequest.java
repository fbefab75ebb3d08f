/*
 * Immutable bundle of one request's inputs: the owning FileImportInteractorImpl, uploader info,
 * target folder, naming and time fields, a flag, the callback to answer and a holder for the
 * result. The fields are final, but the Map and the AtomicReference are shared by reference.
 * Anyone holding the same AtomicReference therefore sees a result set through this object.
 */
package app.interactor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.Folder;
import app.content.FileContent;
import feed.FeedInfo;

public final class PendingRequest
        implements FeedInfo {

    public final String description;

    public final Map extras;

    public final Folder folder;

    public final FileImportInteractorImpl sessionData;

    public final FileContent userInfo;

    public final long createdTime;
    public final long updatedTime;
    public final String name;
    public final boolean flag;
    public final String title;
    public final String token;
    public final ResultCallback callback;

    public final AtomicReference result;

    /**
     * The parameter order differs from the field order: token comes third, between userInfo and
     * folder, and title follows the two times.
     */
    public PendingRequest(FileImportInteractorImpl sessionData, FileContent userInfo, String token, Folder folder, String name, String description, long createdTime, long updatedTime, String title, Map extras,
                          boolean flag, ResultCallback callback, AtomicReference result) {
        this.sessionData = sessionData;
        this.userInfo = userInfo;
        this.token = token;
        this.folder = folder;
        this.name = name;
        this.description = description;
        this.createdTime = createdTime;
        this.updatedTime = updatedTime;
        this.title = title;
        this.extras = extras;
        this.flag = flag;
        this.callback = callback;
        this.result = result;
    }
}
