package app.model2;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Binder backed by a board. Most getters read stored properties. The list getters send a request
 * and build lightweight objects that hold only an id and a session.
 */
public class Binder2 extends Document2 implements Parcelable {
    private BoardUser creator2;

    /**
     * Cached workflow step of this binder.
     */
    private WorkflowStep wf = null;

    /**
     * Adds one Submission per non-null "signee" entry. A non-success response adds nothing, so the
     * caller's list stays empty.
     */
    private void addSignees(final List<Submission> signeeList, Response response, String rid) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            for (ResponseData responseData : response.getData().getDataList("signee")) {
                if (responseData == null) {
                    continue;
                }
                String id = responseData.getString("id");
                Submission signee = new Submission();
                signee.setId(id);
                signee.setSession(session);
                signeeList.add(signee);
            }
        }
    }

    /**
     * Works like addSignees for "pages", and also accepts a successful response that carries no
     * data.
     */
    private void addPages(final List<BinderPage> pages, Response response, String rid) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                for (ResponseData responseData : data.getDataList("pages")) {
                    if (responseData == null) {
                        continue;
                    }
                    String id = responseData.getString("id");
                    BinderPage bp = new BinderPage();
                    bp.setId(id);
                    bp.setSession(session);
                    pages.add(bp);
                }
            }
        }
    }

    /**
     * Adds at most one step, and only when step_id is non-empty.
     */
    private void addWorkflowStep(final List<WorkflowStep> list, Response response, String rid) {
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                // workflow id
                String workflowId = data.getString("workflow_id");
                String stepId = data.getString("step_id");
                if (!TextUtils.isEmpty(stepId)) {
                    WorkflowStep workflowStep = new WorkflowStep(session, stepId);
                    //add step
                    list.add(workflowStep);
                }
            }
        }
    }

    /** The binder (board) that holds this file. */
    public void setBinder(String binder) {
        setObjectId(binder);
    }

    /** The board that holds this file. */
    public void setInnerBoardId(String innerBoardId) {
        setObjectId(innerBoardId);
    }

    @Override
    public List<BinderPage> getPages() {
        // Every call sends a fresh request, and the callback appends into the list that is
        // returned. getFirstPage and getPageCount each trigger such a request.
        final List<BinderPage> pages = new ArrayList<>();
        String rid = UUID.randomUUID().toString();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(rid);
        request.setBoardId(getBoardId());
        request.setSession(session);
        request.setItemId(id); // the sign file's own pages (as Document2.getPages), not the board's
        request.addParam("property", Keys.PAGES);
        serviceClient.send(request, (r, requestId) -> addPages(pages, r, requestId));
        return pages;
    }

    public boolean isNotCompleted() {
        return !isCompleted();
    }

    public final boolean isExcludeWeekends() {
        return getBooleanProperty(Keys.EXCLUDE_WEEKENDS);
    }

    /**
     * Return true if the binder is under closed status.
     *
     * @return true if the binder is under closed status.
     */
    public boolean isClosed() {
        // Closed covers both pending signature (status 30) and completed (status 40).
        return isPendingSignature() || isCompleted();
    }

    /**
     * Return true if the binder is under pending signature status.
     *
     * @return true if the binder is under pending signature status.
     */
    public boolean isPendingSignature() {
        return getStatus() == 30;
    }

    public boolean isSignByOrder() {
        return super.getBooleanProperty(Keys.SIGN_BY_ORDER);
    }

    /**
     * Return {@code true} if the binder should be prepared before the execution.
     *
     * @return {@code true} if the binder should be prepared before the execution.
     */
    public boolean isPreparationEnabled() {
        // A workflow step's setting overrides the binder's own property. The second
        // getWorkflowStep call is served from the cache the first call filled.
        if (isInWorkflow() && getWorkflowStep() != null) {
            return getWorkflowStep().isPreparationEnabled();
        }
        return getBooleanProperty(Keys.ENABLE_PREPARATION);
    }

    /**
     * Return {@code true} if the binder is a template.
     *
     * @return {@code true} if the binder is a template.
     */
    public boolean isTemplate() {
        return super.getBooleanProperty(Keys.IS_TEMPLATE);
    }

    @Override
    public long getUpdatedTime() {
        return super.getLongProperty(Keys.UPDATED_TIME);
    }

    // Get the signee of current logged in user
    public Submission getMySignee() {
        // Returns null when the property is empty. Otherwise every call builds a new Submission
        // holding only the id and session.
        String signeeId = super.getStringProperty(Keys.MY_SIGNEE);
        Submission mySignee = null;
        if (!TextUtils.isEmpty(signeeId)) {
            mySignee = new Submission();
            mySignee.setId(signeeId);
            mySignee.setSession(session);
        }
        return mySignee;
    }

    @Override
    public boolean isDeleted() {
        return super.getBooleanProperty(Keys.IS_DELETED);
    }

    @Override
    public boolean isServerFile() {
        return true;
    }

    public long getFileSize() {
        return super.getLongProperty(Keys.FILE_SIZE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the id and session are written. CREATOR reads them back in this same order, so both
     * sides must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getSession());
    }

    /**
     * Return the original resource of current binder.
     *
     * @return the original resource of current binder.
     */
    @Override
    public Document3 getOriginalResource() {
        // The cached instance is reused while the id is unchanged and replaced when it changes. It
        // is cleared when the property is empty.
        String originalId = super.getStringProperty(Keys.ORIGINAL_RESOURCE);
        if (!TextUtils.isEmpty(originalId)) {
            if (originalResource == null || !Objects.equals(originalResource.getId(), originalId)) {
                originalResource = new Document3();
                originalResource.setId(originalId);
                originalResource.setSession(session);
            }
        } else {
            originalResource = null;
        }
        return originalResource;
    }

    /**
     * Only a found step is cached, and it is then kept for the life of this object. A miss returns
     * null without caching, so each later call sends the request again.
     */
    public WorkflowStep getWorkflowStep() {
        if (wf == null) {
            final List<WorkflowStep> workflowSteps = new ArrayList<>();
            final String rid = UUID.randomUUID().toString();
            Request request = new Request("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            request.setRequestId(rid);
            request.setSession(session);
            request.addParam("base_object_id", getBoardId());
            serviceClient.send(request, (response, requestId) -> addWorkflowStep(workflowSteps, response, requestId));

            if (workflowSteps.isEmpty()) {
                return null;
            }
            wf = workflowSteps.get(0);//get first step.
        }
        return wf;
    }

    /**
     * Null and "" are both treated as having no converted resource.
     */
    public Document3 getConvertedPdfWithCoc() {
        String resourceId = getStringProperty(Keys.CONVERTED_PDF_WITH_COC_RESOURCE);
        if (resourceId == null || resourceId.equals("")) {
            return null;
        }
        Document3 re = new Document3();
        re.setId(resourceId);
        re.setSession(session);
        return re;
    }

    public String getConvertedFile() {
        return super.getStringProperty(Keys.CONVERTED_FILE);
    }

    public Document3 getConvertedPdf() {
        String resourceId = getStringProperty(Keys.CONVERTED_PDF_RESOURCE);
        if (resourceId == null || resourceId.equals("")) {
            return null;
        }
        Document3 re = new Document3();
        re.setId(resourceId);
        re.setSession(session);
        return re;
    }

    /**
     * This method used to get the Signee for current logon user.
     */
    public Submission getSignee() {
        // Signees are fetched up front on every call, including when sign-by-order skips the
        // user-specific checks.
        List<Submission> signees = getSignees();
        Submission signee;
        // Without sign-by-order, the current user's own entry wins. That is the my_signee property
        // first, then any unsubmitted signee whose actor is the current user.
        if (!isSignByOrder()) {
            //get current user's signee
            signee = getMySignee();
            if (signee != null && !signee.isSubmitted()) {
                return signee;
            }
            //if current user is not a signee, get sign submission
            for (Submission s : signees) {
                User user = s.getActor();
                if (user != null && user.isMyself() && !s.isSubmitted()) {
                    return s;
                }
            }
        }
        //return current signee which wait to sign.
        for (Submission s : signees) {
            // Falls back to the first unsubmitted signee in list order, which may belong to
            // another user. Returns null once every signee has submitted.
            if (!s.isSubmitted()) {
                return s;
            }
        }
        return null;
    }

    public String getCustomFolderName() {
        return super.getStringProperty(Keys.CUSTOM_FOLDER_NAME);
    }

    public String getDescription2() {
        return super.getStringProperty(Keys.DESCRIPTION);
    }

    @Override
    public long getCreatedTime() {
        return super.getLongProperty(Keys.CREATED_TIME);
    }

    /** When the binder's meeting started; 0 while it has not. */
    public long getMeetStartTime() {
        return super.getLongProperty("meet_start_time");
    }

    public long getScheduledStartTime() {
        return super.getLongProperty("scheduled_start_time");
    }

    public int getDetailStatus() {
        return super.getIntProperty(Keys.DETAIL_STATUS);
    }

    @Override
    public BoardUser getCreator() {
        // Same caching rule as getOriginalResource: reuse while the id matches, replace on change,
        // clear when empty.
        String userId = super.getStringProperty(Keys.CREATOR);
        if (!TextUtils.isEmpty(userId)) {
            if (creator2 == null || !Objects.equals(creator2.getId(), userId)) {
                creator2 = new BoardUser();
                creator2.setId(userId);
                creator2.setSession(session);
            }
        } else {
            creator2 = null;
        }
        return creator2;
    }

    public long getDueDate() {
        return super.getLongProperty(Keys.DUE_DATE);
    }

    /** The due time of the file, the same value as getDueDate. */
    public long getDueTime() {
        return getDueDate();
    }

    public final int getDueInTimeframe() {
        return getIntProperty(Keys.DUE_IN_TIMEFRAME);
    }

    /** The user who acted last on the file (who signed it once it is complete). */
    public BoardUser getActor() {
        String uid = super.getStringProperty("actor");
        return TextUtils.isEmpty(uid) ? null : new BoardUser(session, uid);
    }

    /** The file is still being prepared by its editor (not yet sent to the signees). */
    public boolean isPreparing() {
        return isPreparationEnabled() && getBooleanProperty("is_preparing");
    }

    public BoardUser getEditor() {
        // The workflow step's editor overrides the binder property. Returns null when neither
        // yields an editor.
        if (isInWorkflow() && getWorkflowStep() != null) {
            return getWorkflowStep().getEditor();
        }

        String uid = super.getStringProperty(Keys.EDITOR);
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        return new BoardUser(session, uid);
    }

    public String getOrderNumber() {
        return super.getStringProperty(Keys.ORDER_NUMBER);
    }

    public List<Submission> getSignees() {
        final List<Submission> signees = new ArrayList<>();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(getBoardId());
        request.setSession(session);
        request.setItemId(id); // the sign file's own signees, not the board's
        request.addParam("property", Keys.SIGNEE);
        serviceClient.send(request, (r, rid) -> addSignees(signees, r, rid));
        return signees;
    }

    /** The id of the signed copy of this sign file (empty until one exists). */
    public String getSignedFileId() {
        return getStringProperty("signed_file_id");
    }

    public String getSignedFileName() {
        return getStringProperty("signed_file_name");
    }

    public boolean hasSignedFile() {
        return !TextUtils.isEmpty(getSignedFileId());
    }

    /** Every signee's submission. */
    public List<Submission> getAllSubmissions() {
        return getSignees();
    }

    /** The signees in signing order (their position). */
    public List<Submission> getOrderedSignees() {
        List<Submission> signees = getSignees();
        signees.sort((a, b) -> Integer.compare(a.getPosition(), b.getPosition()));
        return signees;
    }

    public List<Submission> getSignedSignees() {
        List<Submission> signedSignees = new ArrayList<>();
        List<Submission> signees = getSignees();
        // A signee counts as signed once it has at least one element; its submitted state is not
        // checked.
        for (Submission signee : signees) {
            //filter unsigned signees
            if (signee.getElementsCount() > 0) {
                signedSignees.add(signee);
            }
        }
        return signedSignees;
    }

    @Override
    public BinderPage getFirstPage() {
        List<BinderPage> pages = getPages();
        // Returns null for a binder with no pages.
        if (pages.size() > 0) {
            return pages.get(0);
        }
        return null;
    }

    public String getFileName() {
        String fileName = super.getStringProperty(Keys.ORIGINAL_FILE_NAME);
        // Falls back to the binder name when no original file name is stored.
        return TextUtils.isEmpty(fileName) ? getName() : fileName;
    }

    public int getStatus() {
        return super.getIntProperty(Keys.STATUS);
    }

    /**
     * Get binder name
     *
     * @return binder name
     */
    @Override
    public String getName() {
        return super.getStringProperty(Keys.NAME);
    }

    public String getTemplateDescription() {
        return super.getStringProperty(Keys.TEMPLATE_DESCRIPTION);
    }

    public String getTemplateName() {
        return super.getStringProperty(Keys.TEMPLATE_NAME);
    }

    /**
     * Check if this binder has a custom folder or not
     *
     * @return true if this binder has a custom folder
     */
    public boolean hasCustomFolder() {
        return super.getBooleanProperty(Keys.HAS_CUSTOM_FOLDER);
    }

    /**
     * Returns the page count in current binder.
     *
     * @return the page count in current binder.
     */
    @Override
    public int getPageCount() {
        // Sends a full page list request just to count the entries.
        return getPages().size();
    }

    /**
     * Returns {@code true} the binder is completed.
     *
     * @return true · completed, otherwise, false.
     */
    public boolean isCompleted() {
        return getStatus() == 40;
    }

    public class Keys {
        public final static String ORDER_NUMBER = "order_number";
        public final static String FILE_SIZE = "file_size";
        public final static String STATUS = "status";
        public final static String SIGNEE = "signee";
        public final static String PAGES = "pages";
        public final static String SIGN_BY_ORDER = "sign_by_order";
        public final static String DESCRIPTION = "description";
        public final static String CREATOR = "creator";
        public final static String CONVERTED_FILE = "converted_file";
        public final static String NAME = "name";
        public final static String DETAIL_STATUS = "detail_status";
        public final static String UPDATED_TIME = "updated_time";
        public final static String CREATED_TIME = "created_time";
        public final static String IS_DELETED = "is_deleted";
        public final static String CUSTOM_FOLDER_NAME = "custom_folder_name";
        public final static String TEMPLATE_DESCRIPTION = "template_description";
        public final static String TEMPLATE_NAME = "template_name";
        public final static String ORIGINAL_FILE_NAME = "original_file_name";
        public final static String IS_TEMPLATE = "is_template";
        public final static String MY_SIGNEE = "my_signee";
        public final static String ENABLE_PREPARATION = "enable_preparation";

        public final static String ORIGINAL_RESOURCE = "original_resource";
        public final static String EXCLUDE_WEEKENDS = "exclude_weekends";
        public final static String HAS_CUSTOM_FOLDER = "has_custom_folder";
        public final static String EDITOR = "editor";
        public final static String DUE_DATE = "due_date";
        public final static String DUE_IN_TIMEFRAME = "due_in_timeframe";
        public final static String CONVERTED_PDF_RESOURCE = "converted_pdf_resource";
        public final static String CONVERTED_PDF_WITH_COC_RESOURCE = "converted_pdf_with_coc_resource";

        private Keys(){}
    }

    public static final Creator<Binder2> CREATOR = new Creator<Binder2>() {

        @Override
        public Binder2 createFromParcel(Parcel source) {
            // The second string is the session, read in the order writeToParcel wrote it.
            String id = source.readString();
            String name = source.readString();
            Binder2 binder = new Binder2();
            binder.setId(id);
            binder.setSession(name);
            return binder;
        }

        @Override
        public Binder2[] newArray(int size) {
            return new Binder2[size];
        }
    };

    /** The file collects signatures from a team: one of its signees is a group (team), not a person. */
    public boolean isMultipleSigner() {
        for (Submission signee : getSignees()) {
            if (signee.getActor() != null && signee.getActor().isGroupType()) {
                return true;
            }
        }
        return false;
    }

    /** The signees of the file (one submission each). */
    public List<Submission> getSubmissions() {
        return getSignees();
    }

    public List<Submission> getAssignees() {
        return getSignees();
    }

    /** The signees sign one after another, as isSignByOrder. */
    public boolean isSequential() {
        return isSignByOrder();
    }

    public String getTitle() {
        return getName();
    }

    public String getFolderName() {
        return getCustomFolderName();
    }

    public BoardUser getOwner() {
        return getCreator();
    }

    public boolean isRemoved() {
        return isDeleted();
    }

    public int getSignStatus() {
        return getStatus();
    }

    /** The signees in signing order; the caller skips those who have submitted. */
    public List<Submission> getOrderedSigneesToSign() {
        return getOrderedSignees();
    }

    /** The id of the board that holds the file. */
    public String getRecord() {
        return getBinder();
    }

    /** The signee whose turn it is (see getSignee). */
    public Submission getCurrentSignee() {
        return getSignee();
    }

    public boolean getSignByOrder() {
        return isSignByOrder();
    }

    /** The id of the file's pin in its binder ("" when the file is not pinned). */
    public String getPin() {
        return getStringProperty("pin");
    }

    /** The name of the file as it was uploaded; "" without an original. */
    public String getOriginalName() {
        Document3 original = getOriginalResource();
        return original == null ? "" : original.getName();
    }

    /** The signee whose turn it is (see getSignee). */
    public Submission getSigner() {
        return getSignee();
    }

    public Submission getCurrentStep() {
        return getSignee();
    }

    /** The current user's member entry in the board that holds the file (null when not a member). */
    public BoardUser getCurrentMember() {
        Board board = new Board(getBinder());
        return board.getSelfMember();
    }

    /** The info of the binder that holds the file. */
    public BinderInfo getBinderInfo() {
        return new BinderInfo(getBinder());
    }

    /** The workflow of the step this file belongs to; null outside a workflow. */
    public Workflow getWorkflow() {
        WorkflowStep step = getWorkflowStep();
        return step == null ? null : new Workflow(objectId, step.getWorkflow());
    }

    /** The file is assigned to exactly one signee. */
    public boolean hasSingleAssignee() {
        return getAssignees().size() == 1;
    }

    /** It may be deleted on its own: a flow's sign file goes with its flow. */
    public boolean canDelete() {
        return !isInWorkflow();
    }

    public boolean isDeletable() {
        return canDelete();
    }

    private String signeeId;
    private String stepItemId;

    /** The signee (and the flow step item) a file being prepared for a flow step is made for. */
    public void setSigneeId(String signeeId) {
        this.signeeId = signeeId;
    }

    public String getSigneeId() {
        return signeeId;
    }

    public void setStepItemId(String stepItemId) {
        this.stepItemId = stepItemId;
    }

    public String getStepItemId() {
        return stepItemId;
    }
}
