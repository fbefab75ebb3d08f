/*
 * Presents one feed record as typed values: scalar getters read keyed properties through the
 * inherited getString, getLong, getInt and getBoolean, and object getters turn stored ids into
 * handle objects that carry only an id and a domain. Many handle getters keep the last handle in a
 * field and build a new one only when the stored id changes. An offline flag, fixed at
 * construction or changed with setOffline, makes the type, actor, delegate, times and some comment
 * getters return locally set fields instead of stored properties. The two load methods send a
 * RETRIEVE_LIST request through the client and fill the list they return from inside the response
 * callback.
 */
package app.model2;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import app.client.SdkClient;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the inherited id, domain and client along with the keyed property getters; nothing here
 * writes the stored properties, so every non-offline value comes from whatever the base object
 * holds.
 */
public class FeedInfo extends BaseObject {
    private static final String logTag = "BinderFeed";
    /**
     * Only the values 10 and 30 affect getProgressPercent; the default of 0, like any other value,
     * reports no progress.
     */
    private int progressType = 0;
    /**
     * Fraction of the work done, expected from 0 to 1, and read only while progressType is 10.
     */
    private float progress;
    // 0 means the type has not been read yet
    private int cachedType = 0;

    /**
     * Created and cleared by loadEmailAttachments, filled in its response callback and searched by
     * findResource; null until the first load.
     */
    private List<Document3> emailAttachments;

    /**
     * Each handle field below caches the object its getter last built, so repeated calls for the
     * same stored id return the same instance along with any state loaded onto it.
     */
    private Document3 resource;
    private User delegate;
    private Folder folder;
    private Document2 file;
    private Board owner;
    /**
     * Assigned by setActor while offline; while online, getActor replaces it from the stored
     * "actor" id.
     */
    private BoardUser actor;
    private Document3 originalResource;
    private Binder2 feedSignatureFile;
    private Workflow workflow;
    private Transaction transaction;
    private BinderPage firstPage;
    private PositionComment pagePositionComment;
    private TodoItem todo;
    private TodoItem activityTodo;
    private MediaItem todoComment;
    private MediaItem flowComment;
    private MediaItem pageComment;
    private MediaItem boardComment;
    private Submission feedSignatureSignee;
    private Binder2 feedOriginalSignatureFile;
    private Transaction activityTransaction;
    /**
     * Unlike the other handles, userboard and meet take the client's user object id as their
     * domain.
     */
    private UserBinder userboard;
    private UserBinder meet;

    /**
     * Chooses between stored properties and the locally set fields below in the getters for type,
     * actor, delegate, times and comments.
     */
    private boolean offline = false;
    /**
     * While offline these two hold what the setters stored; while online each getter overwrites
     * its field from the stored property on every call.
     */
    private long updatedTime;
    private long createdTime;
    /**
     * Returned by getFeedType while offline; cachedType is used while online.
     */
    private int offlineType;

    /*
        Initialize a blank instance
     */
    public FeedInfo() {
        // Delegates so that a feed built with no arguments is online and reads its values from
        // stored properties.
        this(false);
    }

    /*
        Initialize a blank instance
     */
    public FeedInfo(boolean offline) {
        super();
        // The flag must be known before any getter runs, because getFeedType and the offline-only
        // setters branch on it.
        this.offline = offline;
    }

    /**
     * Finds a loaded email attachment by its id
     */
    private Document3 findResource(String id) {
        // A null list, meaning no load has happened, and an empty one both yield null without
        // scanning.
        if (emailAttachments == null || emailAttachments.isEmpty()) {
            return null;
        }

        for (Document3 res : emailAttachments) {
            // Null entries are skipped; Objects.equals lets a null id match an attachment whose id
            // is also null.
            if (res != null && Objects.equals(res.getId(), id)) {
                return res;
            }
        }

        return null;
    }

    /**
     * creates a new instance with specified id and domain
     *
     * @param id
     *            identifier of object
     * @param domain
     *            object domain
     * @return a new instance of FeedInfo
     */
    public static FeedInfo createFeed(String id, String domain) {
        // Builds an online feed, since the no-argument constructor passes false for offline.
        FeedInfo feed = new FeedInfo();
        feed.setId(id);
        feed.setDomain(domain);
        return feed;
    }

    /**
     * Get the progress type of feed
     */
    public int getProgressType() {
        return progressType;
    }

    /**
     * Sets the progress type
     * @param type
     */
    public void setProgressType(int type) {
        this.progressType = type;
    }

    /**
     * Get the progress percent.
     *
     * @return The value between 0 to 100.
     */
    public float getProgressPercent() {
        float value;

        // Maps the progress state to a percentage, e.g. type 10 with progress 0.42 gives 42.0,
        // type 30 gives 100.0 whatever progress holds, and any other type gives 0.0.
        switch (progressType) {
            // running
            case 10: {
                // The fraction is scaled without clamping, so a progress above 1 gives a value
                // above 100.
                value = progress * 100.0f;
                break;
            }
            // completed
            case 30: {
                value = 100.0f;
                break;
            }

            default: {
                value = 0.0f;
            }
        }

        return value;
    }

    /**
     * sets the progress (0 to 1)
     *
     * @param progress
     *            the progress percent to the total size
     */
    public void setProgress(float progress) {
        // Has no effect on getProgressPercent until progressType is set to 10.
        this.progress = progress;
    }

    /**
     * Get the resource object.
     *
     * @return The resource
     */
    public Document3 getResource() {
        String id = super.getString("resource");

        // An empty or missing id clears the cached handle and returns null, so a later id builds a
        // fresh one.
        if(!TextUtils.isEmpty(id)) {
            // A handle is reused only while its id equals the stored one; a different id builds a
            // new Document3 with this feed's domain.
            if(resource == null || !Objects.equals(resource.getId(),id)) {
                resource = new Document3();
                resource.setId(id);
                resource.setDomain(domain);
            }
        } else {
            resource = null;
        }

        return resource;
    }

    /**
     * Gets the sequence of this feed.
     *
     * @return The sequence of binder feed.
     */
    public long getFeedSequence() {
        return super.getLong("feed_sequence");
    }

    /**
     * Gets the owner's delegate of this feed.
     *
     * @return The delegate user.
     */
    public User getDelegate() {
        // id stays null while offline, so the warnings below then log a null id.
        String id = null;
        // While offline the stored "owner_delegate" is not read and the field is returned as last
        // assigned; nothing else in this class assigns it, so a feed that has been offline since
        // construction gets null.
        if (!offline) {
            id = super.getString("owner_delegate");
            if (!TextUtils.isEmpty(id)) {
                if (delegate == null || !Objects.equals(delegate.getId(), id)) {
                    delegate = new User();
                    delegate.setId(id);
                    delegate.setDomain(domain);
                }
            } else {
                // An empty id yields a blank User rather than null, built anew on each call and
                // never matched against a later id.
                delegate = new User();
            }
        }

        // Reachable with a null delegate only in offline mode, since the online branch always
        // assigns one; the three warnings record the id, mode and type to explain why.
        if (delegate == null) {
            Log.w(logTag, "getDelegate(), id={}", id);
            Log.w(logTag, "getDelegate(), mIsOffline={}", offline);
            Log.w(logTag, "getDelegate(), feed type={}", getFeedType());
        }

        return delegate;
    }

    /**
     * Get the flow attachment status
     *
     * @return true if the flow attachment is deleted
     */
    public boolean isFlowAttachmentDeleted() {
        return super.getBoolean("flow_attachment_is_deleted");
    }

    /**
     * Get the flow of binder feed
     *
     * @return The flow
     */
    public FlowItem getFlow() {
        // Unlike most handle getters, this builds a new FlowItem on every call and keeps none;
        // null when no flow id is stored.
        String id = super.getString("flow");
        FlowItem flow = null;

        if (!TextUtils.isEmpty(id)) {
            flow = new FlowItem();
            flow.setId(id);
            flow.setDomain(domain);
        }

        return flow;
    }

    /**
     * gets whether or not this feed is offline.
     */
    public boolean isOffline() {
        return offline;
    }

    /**
     * sets whether this feed is offline or not.
     *
     */
    public void setOffline(boolean offline) {
        // Changing the mode leaves the cached handles and cachedType untouched; only which branch
        // later getters take is affected.
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    /**
     * Gets the timestamp of binder feed.
     *
     * @return The timestamp of binder feed.
     */
    public long getTimestamp() {
        return super.getLong("timestamp");
    }

    /**
     * Gets the type of binder feed
     *
     * @return The type value of binder feed.
     */
    public int getFeedType() {
        // Offline mode returns whatever setOfflineType stored, 0 if it was never called.
        if (offline) {
            return offlineType;
        } else {
            // The type is read once and cached, e.g. a stored 1200 is returned on every later call
            // even if the property changes; a stored 0 matches the not-yet-read marker and is
            // re-read each time.
            if (cachedType == 0) {
                cachedType = getInt("type");
            }
            return cachedType;
        }
    }

    /**
     * sets feed type (offline mode only);
     */
    public void setOfflineType(int type) {
        // Only an offline feed may take a local type; on an online feed this throws before
        // anything is stored.
        if (!offline) {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }
        this.offlineType = type;
    }

    /**
     * Sets the actor (offline mode only).
     */
    public void setActor(BoardUser actor) {
        // Throws on an online feed, where getActor would replace the field from the stored id
        // anyway.
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }

        this.actor = actor;
    }

    /**
     * Get the actor of the feed.
     *
     * @return The actor of the feed.
     */
    public BoardUser getActor() {
        String id = null;
        // A feed of type 1200 whose signature file has status 30 reports that file's actor; this
        // is checked before the offline branch, so it applies in both modes and bypasses the actor
        // field.
        if (getFeedType() == 1200) {
            Binder2 signatureFile = getFeedSignatureFile();
            if (signatureFile != null && signatureFile.getStatus() == 30) {
                return signatureFile.getActor();
            }
        }
        if (!offline) {
            // While offline this block is skipped, so the value from setActor is returned unless
            // the signature-file rule above applied.
            id = super.getString("actor");
            if (!TextUtils.isEmpty(id)) {
                if (actor == null || !Objects.equals(actor.getId(), id)) {
                    actor = new BoardUser();
                    actor.setId(id);
                    actor.setDomain(domain);
                }
            } else {
                // An empty stored id gives a blank BoardUser, built anew on each call, so the
                // online path never returns null.
                actor = new BoardUser();
            }
        }

        // Only the offline path can leave actor null, when setActor was never called or was passed
        // null; the warnings log the id, mode and type.
        if (actor == null) {
            Log.w(logTag, "getActor(), id={}", id);
            Log.w(logTag, "getActor(), mIsOffline={}", offline);
            Log.w(logTag, "getActor(), feed type={}", getFeedType());
        }

        return actor;
    }

    /**
     * gets the actor's id.
     */
    public String getActorId() {
        // Goes through getActor, so the signature-file rule and the offline branch both shape the
        // id returned.
        BoardUser user = getActor();
        return user == null ? null : user.getId();
    }

    public boolean isActorMyself() {
        // A missing actor counts as not the current user rather than raising an error.
        User user = getActor();
        if (user == null) {
            return false;
        }
        return user.isMyself();
    }

    public String getCurrentUserId() {
        return super.getString("current_user_id");
    }

    public String getCurrentUserToken() {
        return super.getString("current_user_token");
    }

    public String getViewTokensToken() { return super.getStringOrNull("view_tokens_token"); }

    public Document3 getOriginalResource() {
        // Follows the same rule as getResource: reuse on a matching id, a new handle on a changed
        // one and null when the id is empty.
        String id = super.getString("original_resource");
        if (!TextUtils.isEmpty(id)) {
            if (originalResource == null || !Objects.equals(originalResource.getId(), id)) {
                originalResource = new Document3();
                originalResource.setId(id);
                originalResource.setDomain(domain);
            }
        } else {
            originalResource = null;
        }

        return originalResource;
    }

    public String getMeetTopic() {
        return super.getString("meet_topic");
    }

    public String getBoardId() { return super.getString("board_id"); }

    public String getBoardName() {
        return super.getString("board_name");
    }

    public List<Document3> loadEmailAttachments() {
        // One list is kept across calls and cleared before each request, so a list returned by an
        // earlier call is emptied too.
        if (emailAttachments == null) {
            emailAttachments = new ArrayList<>();
        }
        emailAttachments.clear();

        // A fresh random id tags each request; the request asks for this feed's
        // "email_attachment_files" property.
        String id = UUID.randomUUID().toString();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(id);
        request.setObjectId(this.id);
        request.setDomain(domain);
        request.addParam("property", "email_attachment_files");
        // The list is returned right after sending and is filled only when this callback runs, so
        // a caller reading it before the response sees it empty.
        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                // A response without SUCCESS status adds nothing and leaves the list empty after
                // the clear above.
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    List<ResponseData> files = data.getDataList("email_attachment_files");
                    if (files != null) {
                        for (ResponseData rd : files) {
                            String rid = rd.getString("id");
                            // Because the list was cleared, this lookup only stops an id repeated
                            // within the same response from being added twice, e.g. ids a, b, a
                            // give two entries.
                            Document3 attachment = findResource(rid);
                            if (attachment == null) {
                                attachment = new Document3();
                                attachment.setDomain(domain);
                                attachment.setId(rid);
                                emailAttachments.add(attachment);
                            }
                        }
                    }
                }
            }
        });

        return emailAttachments;
    }

    public List<BinderPage> loadPages() {
        // A new list on each call, filled by the callback when the response arrives; nothing is
        // deduplicated, so repeated page ids appear repeatedly.
        List<BinderPage> pages = new ArrayList<>();
        String id = UUID.randomUUID().toString();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(id);
        request.setObjectId(this.id);
        request.setDomain(domain);
        request.addParam("property", "pages");
        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                // Any other status leaves the returned list empty.
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    List<ResponseData> list = response.getData().getDataList("pages");
                    if (list != null) {
                        for (ResponseData rd : list) {
                            String pageId = rd.getString("id");
                            BinderPage page = new BinderPage();
                            page.setId(pageId);
                            page.setDomain(domain);
                            pages.add(page);
                        }
                    }
                }
            }
        });
        return pages;
    }

    public int getPagesCount() {
        return super.getInt("pages_count");
    }

    public String getSessionRecordingName() {
        return super.getString("session_recording_name");
    }

    public String getSessionRecordingUrl() {
        return super.getStringOrNull("session_recording_url");
    }

    public long getMeetStartedTime() {
        return super.getLong("meet_started_time");
    }

    public long getMeetEndedTime() {
        return super.getLong("meet_ended_time");
    }

    public long getMeetScheduleStartTime() {
        return super.getLong("meet_schedule_start_time");
    }

    public long getMeetScheduleEndTime() {
        return super.getLong("meet_schedule_end_time");
    }

    public int getMeetLastStatus() {
        return super.getInt("meet_last_status");
    }

    public void setUpdatedTime(long updatedTime) {
        // Only an offline feed keeps a local updated time; getUpdatedTime would overwrite it
        // online.
        if (!offline) {
            throw new UnsupportedOperationException(
                    "The operation is only supported in offline mode.");
        }
        this.updatedTime = updatedTime;
    }

    public void setCreatedTime(long createdTime) {
        // Throws on an online feed, where getCreatedTime replaces the field from the stored
        // property.
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.createdTime = createdTime;
    }

    public long getUpdatedTime() {
        // Reading while online also overwrites the field, so a time set while offline is lost
        // after the feed is switched online and read.
        if(!offline) {
            updatedTime = super.getLong("updated_time");
        }

        return updatedTime;
    }

    public long getCreatedTime() {
        // Same rule as getUpdatedTime, keyed on "created_time".
        if(!offline) {
            createdTime = super.getLong("created_time");
        }

        return createdTime;
    }

    public String getTitle() {
        return super.getString("title");
    }

    public String getEmailSubject() {
        return super.getString("email_subject");
    }

    /**
     * Gets the file of the feed.
     *
     * @return the file
     */
    public Document2 getFile() {
        String id = super.getString("file");
        // The same reuse rule as the other handles: a matching id keeps the Document2, a changed
        // id replaces it and an empty id clears it to null.
        if (!TextUtils.isEmpty(id)) {
            if (file == null || !Objects.equals(file.getId(), id)) {
                file = new Document2();
                file.setId(id);
                file.setDomain(domain);
            }
        } else {
            file = null;
        }

        return file;
    }

    public String getFileName() {
        return super.getString("file_name");
    }

    public int getFilesCount() {
        // Read as a long and cast, so counts beyond the int range wrap.
        return (int) super.getLong("files_count");
    }

    public boolean isPositionCommentReply() {
        return super.getBoolean("is_position_comment_reply");
    }

    public int getPinnedContentType() {
        return super.getInt("pinned_content_type");
    }

    /**
     * Gets the signature reference of the feed.
     *
     * @return the reference
     */
    public BinderReference getSignatureReference() {
        // No handle is cached here; each call builds a new BinderReference, or returns null when
        // the id is empty.
        String id = super.getString("signature_reference");

        BinderReference sr = null;
        if (!TextUtils.isEmpty(id)) {
            sr = new BinderReference();
            sr.setId(id);
            sr.setDomain(domain);
        }

        return sr;
    }

    /**
     * Gets the todo reference of the feed.
     *
     * @return the reference
     */
    public BinderReference getTodoReference() {
        // Built anew per call like getSignatureReference; getAttachments uses it for type 606.
        String id = super.getString("todo_reference");
        BinderReference todoReference = null;
        if (!TextUtils.isEmpty(id)) {
            todoReference = new BinderReference();
            todoReference.setId(id);
            todoReference.setDomain(domain);
        }

        return todoReference;
    }

    public boolean isTodoAttachmentDeleted() {
        return super.getBoolean("todo_attachment_is_deleted");
    }

    public boolean isFlowReply() {
        return super.getBoolean("is_flow_reply");
    }

    public boolean isFeedSelfSign() {
        return super.getBoolean("feed_is_self_sign");
    }

    /**
     * Get the meet
     *
     * @return the meet
     */
    public UserBinder getMeet() {
        String id = super.getString("meet");
        // Reuses the handle while the id matches; an empty id clears it.
        if (!TextUtils.isEmpty(id)) {
            if (meet == null || !Objects.equals(meet.getId(), id)) {
                meet = new UserBinder();
                meet.setId(id);
                // The domain is the client's user object id, not this feed's domain, so the meet
                // handle lives under the user's object.
                meet.setDomain(client.getUserObjectId());
            }
        } else {
            meet = null;
        }

        return meet;
    }

    public String getPlaceholderText() {
        return null;
    }

    /**
     * Gets the name of the feed's file.
     *
     * @return The file name.
     */
    public String getDisplayFileName() {
        String name = null;
        // Both getFile calls return the same cached handle while the id is unchanged; with no file
        // id the stored "file_name" is used instead.
        if(getFile()!=null){
            name =  getFile().getName();
        }else {
            name = super.getString("file_name");
        }
        return name;
    }

    /**
     * Gets the id of the resource.
     *
     * @return The id of the resource.
     */
    public String getResourceId() {
        String resourceId = null;

        // Null when no resource id is stored; otherwise the id comes from the resource handle's
        // own getResourceId.
        Document3 resource = getResource();
        if (resource != null) {
            resourceId = resource.getResourceId();
        }

        return resourceId;
    }

    /**
     * Gets the folder.
     *
     * @return The folder.
     */
    public Folder getFolder() {
        String id = super.getString("folder");

        // Same reuse rule as getResource, keyed on "folder".
        if (!TextUtils.isEmpty(id)) {
            if (folder == null || !Objects.equals(folder.getId(), id)) {
                folder = new Folder();
                folder.setId(id);
                folder.setDomain(domain);
            }
        } else {
            folder = null;
        }

        return folder;
    }

    /**
     * Gets the name of folder.
     *
     * @return The name of folder.
     */
    public String getFolderName() {
        // The folder handle's name wins; the stored "folder_name" is read only when no folder id
        // is stored.
        Folder binder = getFolder();
        if (binder != null) {
            return binder.getName();
        }
        return super.getString("folder_name");
    }

    public BinderPage getFirstPage() {
        String id = super.getString("first_page");
        // Rebuilt only when the "first_page" id changes; cleared to null when it is empty.
        if (!TextUtils.isEmpty(id)) {
            if (firstPage == null || !Objects.equals(firstPage.getId(), id)) {
                firstPage = new BinderPage();
                firstPage.setId(id);
                firstPage.setDomain(domain);
            }
        } else {
            firstPage = null;
        }

        return firstPage;
    }

    public PositionComment getPagePositionComment() {
        String id = super.getString("page_position_comment");
        // Same reuse rule, keyed on "page_position_comment".
        if (!TextUtils.isEmpty(id)) {
            if (pagePositionComment == null || !Objects.equals(pagePositionComment.getId(), id)) {
                pagePositionComment = new PositionComment();
                pagePositionComment.setId(id);
                pagePositionComment.setDomain(domain);
            }
        } else {
            pagePositionComment = null;
        }

        return pagePositionComment;
    }

    public boolean isPositionComment() {
        return super.getBoolean("is_position_comment");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public long getTodoDueDate() {
        return super.getLong("todo_due_date");
    }

    public TodoItem getTodo() {
        String id = super.getString("todo");
        if (!TextUtils.isEmpty(id)) {
            if (todo == null || !Objects.equals(todo.getId(), id)) {
                todo = new TodoItem();
                todo.setId(id);
                todo.setDomain(domain);
            }
        } else {
            todo = null;
        }

        return todo;
    }

    public TodoItem getActivityTodo() {
        String id = super.getString("activity_todo");
        // Same reuse rule, keyed on "activity_todo".
        if (!TextUtils.isEmpty(id)) {
            if (activityTodo == null || !Objects.equals(activityTodo.getId(), id)) {
                activityTodo = new TodoItem();
                activityTodo.setId(id);
                activityTodo.setDomain(domain);
            }
        } else {
            activityTodo = null;
        }

        return activityTodo;
    }

    public MediaItem getTodoComment() {
        String id = super.getString("todo_comment");
        if (!TextUtils.isEmpty(id)) {
            if (todoComment == null || !Objects.equals(todoComment.getId(), id)) {
                todoComment = new MediaItem();
                todoComment.setId(id);
                todoComment.setDomain(domain);
            }
        } else {
            todoComment = null;
        }

        return todoComment;
    }


    public MediaItem getFlowComment() {
        // While offline the stored id is ignored and the field is returned as last assigned while
        // online.
        if (!offline) {
            String id = super.getString("flow_comment");
            if (!TextUtils.isEmpty(id)) {
                if (flowComment == null || !Objects.equals(flowComment.getId(), id)) {
                    flowComment = new MediaItem();
                    flowComment.setId(id);
                    flowComment.setDomain(domain);
                }
            } else {
                flowComment = null;
            }
        }

        return flowComment;
    }

    public MediaItem getPageComment() {
        String id = super.getString("page_comment");
        // Unlike getFlowComment, this reads the stored id in both modes.
        if (!TextUtils.isEmpty(id)) {
            if (pageComment == null || !Objects.equals(pageComment.getId(), id)) {
                pageComment = new MediaItem();
                pageComment.setId(id);
                pageComment.setDomain(domain);
            }
        } else {
            pageComment = null;
        }

        return pageComment;
    }

    public MediaItem getBoardComment() {
        // While offline the value stored by setBoardComment is returned untouched.
        if (!offline) {
            String id = super.getString("board_comment");
            if (!TextUtils.isEmpty(id)) {
                if (boardComment == null || !Objects.equals(boardComment.getId(), id)) {
                    boardComment = new MediaItem();
                    boardComment.setId(id);
                    boardComment.setDomain(domain);
                }
            } else {
                boardComment = null;
            }
        }

        return boardComment;
    }

    public void setBoardComment(MediaItem comment) {
        // Throws on an online feed, where getBoardComment would replace the field from the stored
        // id.
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        boardComment = comment;
    }

    public Workflow getWorkflow() {
        String id = super.getString("workflow");

        if (!TextUtils.isEmpty(id)) {
            // A new Workflow is built from domain and id only when the stored id differs from the
            // cached one.
            if (workflow == null || !Objects.equals(workflow.getId(), id)) {
                workflow = new Workflow(domain, id);
            }
        } else {
            workflow = null;
        }

        return workflow;
    }

    public Transaction getTransaction() {
        String id = super.getString("transaction");
        if (!TextUtils.isEmpty(id)) {
            // Built through Transaction.newInstance and reused while the "transaction" id matches.
            if (transaction == null || !Objects.equals(transaction.getId(), id)) {
                transaction = Transaction.newInstance(domain, id);
            }
        } else {
            transaction = null;
        }
        return transaction;
    }

    public Transaction getActivityTransaction() {
        String id = super.getString("activity_transaction");
        if (!TextUtils.isEmpty(id)) {
            // Same reuse rule, keyed on "activity_transaction".
            if (activityTransaction == null || !Objects.equals(activityTransaction.getId(), id)) {
                activityTransaction = Transaction.newInstance(domain, id);
            }
        } else {
            activityTransaction = null;
        }
        return activityTransaction;
    }

    public long getFlowDueDate() {
        return super.getLong("flow_due_date");
    }

    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    public boolean isTodoFeed() {
        return super.getBoolean("is_todo_feed");
    }

    public boolean isMeetFeed() {
        return super.getBoolean("is_meet_feed");
    }

    public boolean isDisplayStatusEmpty() {
        // True only for type 1222 with a display status that has no keys; getDisplayStatus never
        // returns null, so length() is safe here.
        return getFeedType() == 1222 && getDisplayStatus().length() == 0;
    }

    public boolean isTransactionNotStarted() {
        // Status 0 on a type 1222 feed counts as not started; any other type gives false.
        return getFeedType() == 1222 && getTransactionStatus() == 0;
    }

    public boolean isTransactionInProgress() {
        // Status 10 on a type 1222 feed counts as in progress.
        return getFeedType() == 1222 && getTransactionStatus() == 10;
    }

    public boolean isMeetDeleted() {
        return super.getBoolean("is_meet_deleted");
    }

    public JSONObject getDisplayStatus() {
        // Parses the stored JSON text on each call; an empty value or a parse failure, which is
        // logged, yields a new empty object, so edits to the result are not stored back.
        JSONObject displayStatus = null;
        String status = super.getString("display_status");
        try {
            if (!TextUtils.isEmpty(status)) {
                displayStatus = new JSONObject(status);
            }
        } catch (JSONException e) {
            Log.w(logTag, "", e);
        }

        if (displayStatus == null) {
            displayStatus = new JSONObject();
        }
        return displayStatus;
    }

    public int getDeletedWorkflowStepsCount() {
        return getInt("deleted_workflow_steps_count");
    }

    public Binder2 getFeedSignatureFile() {
        String id =  super.getString("feed_signature_file");

        if(!TextUtils.isEmpty(id)) {
            // Same reuse rule, keyed on "feed_signature_file"; getActor reads this handle for type
            // 1200 feeds.
            if(feedSignatureFile == null || !Objects.equals(feedSignatureFile.getId(),id)) {
                feedSignatureFile = new Binder2();
                feedSignatureFile.setId(id);
                feedSignatureFile.setDomain(domain);
            }
        } else {
            feedSignatureFile = null;
        }

        return feedSignatureFile;
    }

    public Submission getFeedSignatureSignee() {
        String id =  super.getString("feed_signature_signee");

        if(!TextUtils.isEmpty(id)) {
            // Same reuse rule, keyed on "feed_signature_signee".
            if(feedSignatureSignee == null || !Objects.equals(feedSignatureSignee.getId(),id)) {
                feedSignatureSignee = new Submission();
                feedSignatureSignee.setId(id);
                feedSignatureSignee.setDomain(domain);
            }
        } else {
            feedSignatureSignee = null;
        }

        return feedSignatureSignee;
    }

    public long getSessionRecordingSequence() {
        return super.getLong("session_recording_sequence");
    }

    public String getSignatureName() {
        return super.getString("signature_name");
    }

    public Binder2 getFeedOriginalSignatureFile() {
        String id =  super.getString("feed_original_signature_file");

        if(!TextUtils.isEmpty(id)) {
            // Same reuse rule, keyed on "feed_original_signature_file".
            if(feedOriginalSignatureFile == null || !Objects.equals(feedOriginalSignatureFile.getId(),id)) {
                feedOriginalSignatureFile = new Binder2();
                feedOriginalSignatureFile.setId(id);
                feedOriginalSignatureFile.setDomain(domain);
            }
        } else {
            feedOriginalSignatureFile = null;
        }

        return feedOriginalSignatureFile;
    }

    public boolean isSignatureAttachmentDeleted() {
        return super.getBoolean("signature_attachment_is_deleted");
    }

    public String getSenderEmail() {
        return super.getString("sender_email");
    }

    public BinderReference getTransactionReference() {
        String id = super.getString("transaction_reference");
        BinderReference transactionReference = null;
        // Built anew per call, or null on an empty id; getAttachments uses it for type 1231.
        if (!TextUtils.isEmpty(id)) {
            transactionReference = new BinderReference();
            transactionReference.setId(id);
            transactionReference.setDomain(domain);
        }

        return transactionReference;
    }

    public boolean isTransactionAttachmentDeleted() {
        return super.getBoolean("transaction_attachment_is_deleted");
    }

    public UserBinder getUserboard() {
        String id = super.getString("userboard");

        if (!TextUtils.isEmpty(id)) {
            // The handle is built with the client's user object id as its domain, and replaced
            // only when a non-empty stored id differs from it.
            if (userboard == null || !Objects.equals(id, userboard.getId())) {
                userboard = new UserBinder(client.getUserObjectId(), id);
            }
        }

        // An empty stored id keeps any handle built earlier; only when none exists is a handle
        // with an empty id created, so this never returns null.
        if (userboard == null) {
            userboard = new UserBinder(client.getUserObjectId(), "");
        }

        return userboard;
    }

    public Board getBoard() {
        // Safe to chain because getUserboard never returns null.
        return getUserboard().getBoard();
    }

    public boolean hasActor() {
        return super.getBoolean("has_actor");
    }

    /**
     * Reaction info of feeds
     */
    public static class Reaction {

        /**
         * The actor id and timestamp are fixed at construction; only the text can be changed
         * afterwards.
         */
        public final String actorUserId;
        public final long timestamp;
        public String text;
        /**
         * Generates instance from json object
         *
         * @param obj json representation
         * @return new instance of Reaction
         */
        static Reaction fromJson(JSONObject obj) {
            // org.json's optString gives "" and optLong gives 0 for missing keys, so a partial
            // object still yields a Reaction; note text is the first constructor argument.
            return new Reaction(
                    obj.optString("text"),
                    obj.optString("actor_user_id"),
                    obj.optLong("timestamp")
            );
        }

        public Reaction(String text, String actorUserId, long timestamp) {
            this.text = text;
            this.actorUserId = actorUserId;
            this.timestamp = timestamp;
        }

        public String toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("text", text);
                obj.put("actor_user_id", actorUserId);
                obj.put("timestamp", timestamp);
            } catch (JSONException e) {
                // The checked exception is rethrown unchecked so toJson, and through it toString,
                // need no throws clause.
                throw new RuntimeException(e);
            }
            return obj.toString();
        }

        @Override
        public String toString() {
            // Lets logging and string joins show a reaction in the same JSON form that toJson
            // produces.
            return toJson();
        }
    }

    /**
     * Gets the status of the requesting user.
     */
    public final int getRequestingUserStatus() {
        return getInt("requesting_user_status");
    }

    /**
     * @return the requesting user, or null if there is none
     */
    public final BoardUser getRequestingUser() {
        // A new BoardUser is made per call with this feed's domain; none is cached.
        String id = getString("requesting_user");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return new BoardUser(domain, id);
    }

    public Board getOwner() {
        // The owner is keyed on the feed's domain, not on an id; this local shadows the domain
        // field.
        String domain = getDomain();
        if (!TextUtils.isEmpty(domain)) {
            // A changed domain replaces the Board; an empty domain gives a new blank Board on each
            // call, so the result is never null.
            if(owner == null || !Objects.equals(domain,owner.getDomain())) {
                owner = new Board();
                owner.setDomain(domain);
            }
        } else {
            owner = new Board();
        }
        return owner;
    }

    public User getViewTokenActorFileAs() {
        // Built anew per call, or null when the stored id is empty.
        String uid = super.getString("view_token_actor_file_as");

        User actorFileAs = null;

        if (!TextUtils.isEmpty(uid)) {
            actorFileAs = new User();
            actorFileAs.setId(uid);
            actorFileAs.setDomain(domain);
        }
        return actorFileAs;
    }

    public String getReassignObjectType() {
        // Maps the stored reassign type to a finer name: "transaction" and "workflow_step" are
        // resolved from the linked object's type, and any other value is returned as read.
        String attachmentType = super.getString("reassign_object_type");

        if (TextUtils.equals(attachmentType, "transaction")) {
            Transaction transaction = getTransaction();
            // No linked transaction gives an empty string rather than the raw type.
            if (transaction == null) {
                return "";
            }

            // Has no default branch, so an unlisted type leaves the switch and the raw
            // "transaction" is returned at the end, e.g. type 50 gives "form" but type 60 gives
            // "transaction".
            switch (transaction.getType()) {
                case 50:
                    return "form";
                case 10:
                    return "approval";
                case 20:
                    return "acknowledge";
                case 79:
                    return "transaction_todo";
                case 30:
                    return "file_request";
                case 40:
                    return "meet_request";
                case 78:
                    return "integration";
                case 77:
                    return "launch_web_app";
                case 80:
                    return "decision";
            }
        } else if (TextUtils.equals(attachmentType, "workflow_step")) {
            WorkflowStep step = getWorkflowStep();
            // No linked step gives an empty string.
            if (step == null) {
                return "";
            }
            switch (step.getType()) {
                case 30:
                    return "file_request";
                case 60:
                    return "todo";
                case 75:
                    return "decision";
                case 20:
                    return "form";
                case 50:
                    return "signature";
                case 40:
                    return "approval";
                case 41:
                    return "acknowledge";
                case 72:
                    return "launch_web_app";
                case 74:
                    return "transaction_todo";
                case 31:
                    return "meet_request";
                case 73:
                    // Step type 73 is "integration" only when the step's integration name matches
                    // the fixed name here, ignoring case; otherwise it falls back to "transaction"
                    // like unlisted types.
                    if ("Jumio".equalsIgnoreCase(step.getIntegrationName()))
                        return "integration";
                    return "transaction";
                default:
                    return "transaction";
            }
        }

        return attachmentType;
    }

    public WorkflowStep getWorkflowStep() {
        String id = super.getString("workflow_step");

        WorkflowStep step = null;

        if (!TextUtils.isEmpty(id)) {
            // A new WorkflowStep per call built from domain and id; null when no id is stored.
            step = new WorkflowStep(domain, id);
        }

        return step;
    }

    public final long getTransactionExpirationDate() {
        return getLong("transaction_expiration_date");
    }

    public int getTransactionStatus() {
        return super.getInt("transaction_status");
    }

    public final String getWorkflowUpdateAction() {
        return getString("workflow_update_action");
    }

    public int getTransactionType() {
        return getInt("transaction_type");
    }

    public List<Document2> getFiles() {
        List<Document2> files = new ArrayList<>();
        // Returns an empty list, not null, when no "files" ids are stored; each call builds new
        // Document2 handles.
        ArrayList<String> ids = super.getStringList("files");
        Document2 file;
        if (ids != null) {
            for (String id : ids) {
                file = new Document2();
                file.setId(id);
                file.setDomain(domain);
                files.add(file);
            }
        }

        return files;
    }

    public List<Transaction.TransactionStep> getTransactionSteps() {
        ArrayList<String> ids = super.getStringList("transaction_steps");

        // The list is created on the first id, so a missing or empty id list gives null here,
        // unlike getFiles.
        List<Transaction.TransactionStep> steps = null;
        Transaction.Step step;
        if (ids != null) {
            for (String id : ids) {
                // Each Transaction.Step is added to a TransactionStep list, so Step is one of its
                // forms.
                step = new Transaction.Step(domain, id);
                if(steps == null) {
                    steps = new ArrayList<>();
                }
                steps.add(step);
            }
        }

        return steps;
    }

    public List<Transaction.TransactionStepLog> getTransactionStepLogs() {
        ArrayList<String> ids = super.getStringList("transaction_step_logs");

        // Like getTransactionSteps, null when no log ids are stored.
        List<Transaction.TransactionStepLog> logs = null;
        Transaction.TransactionStepLog log;
        if (ids != null) {
            for (String id : ids) {
                log = new Transaction.TransactionStepLog(domain, id);
                if(logs == null) {
                    logs = new ArrayList<>();
                }
                logs.add(log);
            }
        }

        return logs;
    }

    public List<Transaction.TransactionStep> getActivityTransactionSteps() {
        Transaction transaction = getActivityTransaction();
        if(transaction == null) {
            // With no activity transaction the result is an empty immutable list, so callers may
            // iterate it but not add to it.
            return Collections.emptyList();
        }
        return transaction.getSteps();
    }

    public final List<Reaction> getAllReactions() {
        List<Reaction> reactions = new ArrayList<Reaction>();
        String allReactionsString = getString("all_reactions");
        // The stored text must be a JSON array of reaction objects, e.g.
        // [{"text":"x","actor_user_id":"u1","timestamp":5}] gives one Reaction.
        if (!allReactionsString.isEmpty()) {
            try {
                JSONArray allReactionsJson = new JSONArray(allReactionsString);
                for (int i = 0, jsonArraySize = allReactionsJson.length(); i < jsonArraySize; i++) {
                    JSONObject reactionJson = allReactionsJson.optJSONObject(i);
                    reactions.add(Reaction.fromJson(reactionJson));
                }
            } catch (JSONException e) {
                // A parse failure is rethrown unchecked and not caught here, so a malformed value
                // fails the call instead of giving an empty list.
                throw new RuntimeException(e);
            }
        }
        return reactions;
    }

    public List<BoardUser> getEffectedUsers() {
        ArrayList<String> ids = getStringList("effected_users");
        if (ids == null) {
            // A missing id list yields an empty immutable list; otherwise a sized list of new
            // BoardUser handles in stored order.
            return Collections.emptyList();
        }
        List<BoardUser> effectedUsers = new ArrayList<BoardUser>(ids.size());
        for (String id : ids) {
            BoardUser user = new BoardUser(domain, id);
            effectedUsers.add(user);
        }
        return effectedUsers;
    }

    public BoardUser getFirstEffectedUser() {
        List<BoardUser> effectedUsers = getEffectedUsers();
        // Null when no affected users are stored, otherwise the first in stored order.
        if (effectedUsers == null || effectedUsers.isEmpty()) {
            return null;
        } else {
            return effectedUsers.get(0);
        }
    }

    public List<BaseObject> getAttachments(){
        int type = getFeedType();
        switch(type){
            case 606:
                BinderReference t = getTodoReference();
                return t==null?null:t.getReferences();
            case 1206:
                BinderReference s = getSignatureReference();
                return s==null?null:s.getReferences();
            case 1231:
                BinderReference ts = getTransactionReference();
                return ts==null?null: ts.getReferences();
            default:
                return null;
        }
    }


    public boolean isServerFeed(){
        return super.getBoolean("is_server_feed");
    }

    public final String getCustomResult() {
        // Read straight from the stored "custom_result" property.
        return getString("custom_result");
    }
}
