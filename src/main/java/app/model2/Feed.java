package app.model2;

import android.text.TextUtils;

import java.util.List;

/**
 * A feed (an activity entry) of a board, as the chat, the timeline and the action screens read it:
 * everything {@link FeedInfo} reads, plus the derived facts those screens ask for.
 * object = the board, id = the feed item.
 */
public class Feed extends FeedInfo {

    public Feed() {
    }

    public Feed(String objectId, String id) {
        this();
        setObjectId(objectId);
        setId(id);
    }

    /** The feed at that position (sequence) of the chat: what the search screen hands the host. */
    public Feed(api.ActionResult chat, String position) {
        this(chat.getId(), position);
    }

    public String getFeedId() {
        return getId();
    }

    public String getBinder() {
        return getObjectId();
    }

    public int getType() {
        return getFeedType();
    }

    /** The actor is an active member (not deactivated, disabled or deleted). */
    public boolean isActorActive() {
        User actor = getActor();
        return actor != null && !TextUtils.isEmpty(actor.getId()) && actor.isActive();
    }

    public boolean isSentFromMyself() {
        return isActorMyself();
    }

    public boolean isFromMe() {
        return isActorMyself();
    }

    public String getActorName() {
        User actor = getActor();
        return actor == null ? "" : actor.getDisplayName();
    }

    /** The transaction this feed is about is still waiting (not yet started or in progress). */
    public boolean isTransactionPending() {
        int status = getTransactionStatus();
        return status == 10 || status == 20;
    }

    public MediaItem getComment() {
        return getBoardComment();
    }

    /** The board the feed comes from. */
    public String getSourceId() {
        return getObjectId();
    }

    public Board getUserboardReference() {
        return getBoard();
    }

    public List<BinderPage> getPages() {
        return loadPages();
    }

    public String getExtraText() {
        return super.getString("extra_text");
    }

    /** The name of the workflow step the feed is about; "" without one. */
    public String getWorkflowStep2() {
        WorkflowStep step = getWorkflowStep();
        return step == null ? "" : step.getName();
    }

    public int getRequiredCount() {
        return super.getInt("required_count");
    }

    public String getEventTitle() {
        return super.getString("event_title");
    }

    public String getActionText() {
        return super.getString("action_text");
    }

    public int getInviteStatus() {
        return super.getInt("invite_status");
    }

    public BoardUser getInviter() {
        String id = super.getString("inviter");
        return TextUtils.isEmpty(id) ? null : new BoardUser(getObjectId(), id);
    }

    public BoardUser getTargetUser() {
        String id = super.getString("target_user");
        return TextUtils.isEmpty(id) ? null : new BoardUser(getObjectId(), id);
    }

    public boolean isInvitation() {
        return super.getBoolean("is_invitation");
    }

    public Submission getGetSignatureSignee() {
        return getFeedSignatureSignee();
    }

    private BinderReference reference(String key) {
        String id = super.getString(key);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        BinderReference reference = new BinderReference();
        reference.setId(id);
        reference.setDomain(getDomain());
        return reference;
    }

    public BinderReference getPageReference() {
        return reference("page_reference");
    }

    public BinderReference getFileReference() {
        return reference("file_reference");
    }

    public boolean isPageReply() {
        return super.getBoolean("is_page_reply");
    }

    public boolean isTodoReply() {
        return super.getBoolean("is_todo_reply");
    }

    public boolean isFileReply() {
        return super.getBoolean("is_file_reply");
    }

    public boolean isTransactionReply() {
        return super.getBoolean("is_transaction_reply");
    }

    public List<Transaction.TransactionStep> getSteps() {
        Transaction transaction = getTransaction();
        return transaction == null ? null : transaction.getSteps();
    }

    public BoardUser getCreator() {
        return getActor();
    }

    public boolean isFromOthers() {
        return !isActorMyself();
    }

    public FlowItem getFlowItem() {
        return getFlow();
    }

    /** The signature file the feed is about. */
    public Binder2 getSignature() {
        return getFeedSignatureFile();
    }

    public Binder2 getSignatureFile() {
        return getFeedSignatureFile();
    }

    public Binder2 getSignBinder() {
        return getFeedSignatureFile();
    }

    public Binder2 getSignatureObject() {
        return getFeedSignatureFile();
    }

    /** The comment (message) the feed carries. */
    public MediaItem getMediaItem() {
        return getBoardComment();
    }

    public MediaItem getTodoMediaItem() {
        return getTodoComment();
    }

    /** The comment of a reply to a flow. */
    public MediaItem getReplyMediaItem() {
        return getFlowComment();
    }

    public TodoItem getTodoObject() {
        return getTodo();
    }

    public Transaction getTransactionObject() {
        return getTransaction();
    }

    /** The title of the transaction the feed is about; "" without one. */
    public String getTransactionTitle() {
        Transaction transaction = getTransaction();
        return transaction == null ? "" : transaction.getTitle();
    }

    public UserBinder getUserBinder() {
        return getUserboard();
    }

    public int getMeetStatus() {
        return getMeetLastStatus();
    }

    public long getScheduledTime() {
        return getMeetScheduleStartTime();
    }

    public long getStartTime() {
        return getMeetStartedTime();
    }

    public long getEndTime() {
        return getMeetEndedTime();
    }

    public BinderPage getPage() {
        return getFirstPage();
    }

    public PositionComment getPositionComment() {
        return getPagePositionComment();
    }

    public long getEventTime() {
        return getTimestamp();
    }

    public List<Reaction> getReactions() {
        return getAllReactions();
    }

    /** The change made to the workflow steps (ADD_STEP, DELETE_STEP...). */
    public String getStepAction() {
        return getWorkflowUpdateAction();
    }

    public String getAction() {
        return getWorkflowUpdateAction();
    }

    /** The signature file the feed refers to. */
    public Binder2 getReferencedBinder() {
        return getFeedSignatureFile();
    }

    /** The workflow step the feed is about; null without one. */
    public WorkflowStep getStep() {
        return getWorkflowStep();
    }

    /** The to-do the feed is about. */
    public TaskEntity getTaskItem() {
        return getTodo();
    }

    /** The signature file of a signature feed. */
    public Binder2 getBinder2() {
        return getFeedSignatureFile();
    }

    /** The object the feed is about (the flagged or unflagged item of a flag feed); null without one. */
    public BaseObject getTargetObject() {
        String id = super.getString("target_object");
        return TextUtils.isEmpty(id) ? null : new BaseObject(getObjectId(), id);
    }

    /** The member the feed names (joined, left, was called). */
    public BoardUser getParticipant() {
        String id = super.getString("participant");
        return TextUtils.isEmpty(id) ? null : new BoardUser(getObjectId(), id);
    }

    /** The item was changed (rather than created) by the feed. */
    public boolean isUpdated() {
        return super.getBoolean("is_updated");
    }

    public int getFeedSubType() {
        return super.getInt("feed_sub_type");
    }

    /** The object the feed is about, with its owner. */
    public FeedObject getFeedObject() {
        return new FeedObject(this);
    }

    /** The files the feed's reference (to-do, signature or transaction attachment) points at. */
    public List<BaseObject> getReferencedObjects() {
        return getAttachments();
    }

    /** The note the actor added to the action (shown under it); "" without one. */
    public String getNote() {
        return super.getString("note");
    }

    /** The role the feed's actor acted in (30, 40 for reassignments of an approval). */
    public int getRole() {
        return super.getInt("role");
    }

    /** The attached signature file can still be opened (it was not deleted from the board). */
    public boolean isAccessible() {
        return !isSignatureAttachmentDeleted();
    }

    /** The transaction the feed is about is past its expiration date. */
    public boolean isExpired() {
        long expiration = getTransactionExpirationDate();
        return expiration > 0 && expiration < System.currentTimeMillis();
    }

    /** Status of the workflow step the feed is about; 0 without one. */
    public int getStepStatus() {
        WorkflowStep step = getWorkflowStep();
        return step == null ? 0 : step.getStatus();
    }

    /** Every signee of the signature file has signed. */
    public boolean isAllSigned() {
        Binder2 file = getFeedSignatureFile();
        return file != null && file.isCompleted();
    }

    /** The item the feed carries as its attachment; null without one. */
    public model.FeedAttachment getAttachment() {
        String id = super.getString("attachment");
        return TextUtils.isEmpty(id) ? null : new model.FeedAttachment(getObjectId(), id);
    }

    /** The object the feed relates to; null without one. */
    public model.RelatedObject getRelatedObject() {
        String id = super.getString("related_object");
        return TextUtils.isEmpty(id) ? null : new model.RelatedObject(getObjectId(), id);
    }

    /**
     * The attachment reference the feed carries, by its type: a to-do's (606), a signature
     * file's (1206) or a transaction's (1231); null for other types.
     */
    public BinderReference getReference() {
        switch (getFeedType()) {
            case 606:
                return getTodoReference();
            case 1206:
                return getSignatureReference();
            case 1231:
                return getTransactionReference();
            default:
                return null;
        }
    }

    /** The feed is marked by the user (a marked message). */
    public boolean isMarked() {
        return super.getBoolean("is_marked");
    }
}
