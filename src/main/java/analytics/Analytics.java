package analytics;

import com.belrazo.util.Log;

/**
 * The app's usage events (screen and action counts): each event is a category and an action. They
 * are written to the log; no analytics service is part of the app.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String category, String action) {
        Log.i(TAG, "event: {} / {}", category, action);
    }

    public void track(String category, String action) {
        trackEvent(category, action);
    }

    /** An event with no action part. */
    public void track(String event) {
        trackEvent(event, "");
    }

    /** An event given by its numeric code (the e-sign screens' leave events). */
    public void track(int event) {
        track(String.valueOf(event));
    }

    public void logEvent(String category, String action) {
        trackEvent(category, action);
    }

    public void record(String event) {
        track(event);
    }

    /** A screen shown, by its title. */
    public void trackScreen(String screen) {
        trackEvent("screen", screen);
    }

    // ---- the binder the events are about (the open chat); null when none ----
    private String currentBinderId;

    public void setCurrentBinderId(String binderId) {
        this.currentBinderId = binderId;
        Log.d(TAG, "binder: {}", binderId);
    }

    // ---- the meeting the events are about (RingCallManager) ----
    private String meetKey;

    /** The session key of the meeting that rings or runs; null when none. */
    public void setMeetKey(String meetKey) {
        this.meetKey = meetKey;
        Log.d(TAG, "meet: {}", meetKey);
    }

    /** A screen came back to the front: its events start a new visit. */
    public void refresh() {
        Log.d(TAG, "refresh");
    }

    // ---- the signing state (page view, e-sign, signature fields) ----
    // mode: 0 none, 1 prepare, 2 sign, 3 view sign file, 4 sign fields of my own; signStage/viewMode/state: the
    // screens' sub-steps. Labels, sizes and image paths are what the signature fields are drawn with.
    private int mode;
    private int signStage;
    private int signStep;
    private int viewMode;
    private int state;
    private boolean enabled = true;
    private boolean changed;
    private boolean completed;
    private boolean readOnly;
    private boolean autoSign;
    private boolean fromChat;
    private boolean signFile;
    private boolean workflow;
    private boolean workflowActive;
    private Object workflowStep;
    private Object stamp;
    private Object attachment;
    private Object targetPage;
    private Object targetFile;
    private app.model2.Submission signee;
    private app.model2.Submission submission;
    private Object currentSubmission;
    private final java.util.Map<String, app.model2.Submission> signees = new java.util.HashMap<>();
    private final java.util.Set<String> signedElements = new java.util.HashSet<>();
    private int currentColor;
    private int signeeColor;
    private int fontSize;
    private float density;
    private android.content.res.Resources resources;
    private String signatureLabel, initialsLabel, dateLabel, textLabel, checkboxLabel, fullNameLabel, stampLabel;
    private String checkboxEmptyPath, checkboxCheckedPath, radioButtonEmptyPath, radioButtonCheckedPath;
    private String signatureDir, signaturePath, initialsPath;

    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    // The page view reads the sign mode as its "sign stage" (1/4 signing, 2 preparing, 3 preview): one value.
    public int getSignStage() { return mode; }
    public void setSignStage(int signStage) { this.mode = signStage; }
    public int getSignStep() { return signStep; }
    public void setSignStep(int signStep) { this.signStep = signStep; }
    public int getViewMode() { return viewMode; }
    public void setViewMode(int viewMode) { this.viewMode = viewMode; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isChanged() { return changed; }
    public void setChanged(boolean changed) { this.changed = changed; }
    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public boolean isAutoSign() { return autoSign; }
    public void setAutoSign(boolean autoSign) { this.autoSign = autoSign; }
    public boolean isFromChat() { return fromChat; }
    public void setFromChat(boolean fromChat) { this.fromChat = fromChat; }
    public boolean isSignFile() { return signFile; }
    public void setSignFile(boolean signFile) { this.signFile = signFile; }
    public boolean isWorkflow() { return workflow; }
    public void setWorkflow(boolean workflow) { this.workflow = workflow; }
    public boolean isWorkflowActive() { return workflowActive; }
    public void setWorkflowActive(boolean workflowActive) { this.workflowActive = workflowActive; }
    public Object getWorkflowStep() { return workflowStep; }
    public void setWorkflowStep(Object workflowStep) { this.workflowStep = workflowStep; }
    public Object getStamp() { return stamp; }
    public void setStamp(Object stamp) { this.stamp = stamp; }
    public Object getAttachment() { return attachment; }
    public void setAttachment(Object attachment) { this.attachment = attachment; }
    public Object getTargetPage() { return targetPage; }
    public void setTargetPage(Object targetPage) { this.targetPage = targetPage; }
    public Object getTargetFile() { return targetFile; }
    public void setTargetFile(Object targetFile) { this.targetFile = targetFile; }

    public app.model2.Submission getSignee() { return signee; }
    public void setSignee(app.model2.Submission signee) {
        this.signee = signee;
        updateSignee(signee);
    }
    /** The signee's name: its user's display name, else its id. */
    public String getSigneeName() {
        if (signee == null) {
            return "";
        }
        app.model2.User user = signee.getActor();
        return user != null ? user.getDisplayName() : signee.getId();
    }
    public String getSignerName() { return getSigneeName(); }
    /** Keeps the latest copy of a signee, found again by findObject(its id). */
    public void updateSignee(app.model2.Submission s) {
        if (s != null && s.getId() != null) {
            signees.put(s.getId(), s);
        }
    }
    public app.model2.Submission findObject(String id) { return signees.get(id); }
    public app.model2.Submission getSubmission() { return submission; }
    public void setSubmission(app.model2.Submission submission) { this.submission = submission; }
    public Object getCurrentSubmission() { return currentSubmission; }
    public void setCurrentSubmission(Object currentSubmission) { this.currentSubmission = currentSubmission; }
    public boolean isElementSigned(String elementId) { return signedElements.contains(elementId); }
    public void setElementSigned(String elementId, boolean signed) {
        if (signed) signedElements.add(elementId); else signedElements.remove(elementId);
    }
    public int getCurrentColor() { return currentColor; }
    public void setCurrentColor(int currentColor) { this.currentColor = currentColor; }
    public int getSigneeColor() { return signeeColor; }
    public void setSigneeColor(int signeeColor) { this.signeeColor = signeeColor; }

    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    public int getFontSize() { return fontSize; }
    public void setDensity(float density) { this.density = density; }
    public float getDensity() { return density; }
    public void setResources(android.content.res.Resources resources) { this.resources = resources; }
    public android.content.res.Resources getResources() { return resources; }
    public void setSignatureLabel(String s) { signatureLabel = s; }
    public String getSignatureLabel() { return signatureLabel; }
    public void setInitialsLabel(String s) { initialsLabel = s; }
    public String getInitialsLabel() { return initialsLabel; }
    public void setDateLabel(String s) { dateLabel = s; }
    public String getDateLabel() { return dateLabel; }
    public void setTextLabel(String s) { textLabel = s; }
    public String getTextLabel() { return textLabel; }
    public void setCheckboxLabel(String s) { checkboxLabel = s; }
    public String getCheckboxLabel() { return checkboxLabel; }
    public void setFullNameLabel(String s) { fullNameLabel = s; }
    public String getFullNameLabel() { return fullNameLabel; }
    public void setStampLabel(String s) { stampLabel = s; }
    public String getStampLabel() { return stampLabel; }
    public void setCheckboxEmptyPath(String s) { checkboxEmptyPath = s; }
    public String getCheckboxEmptyPath() { return checkboxEmptyPath; }
    public void setCheckboxCheckedPath(String s) { checkboxCheckedPath = s; }
    public String getCheckboxCheckedPath() { return checkboxCheckedPath; }
    public void setRadioButtonEmptyPath(String s) { radioButtonEmptyPath = s; }
    public String getRadioButtonEmptyPath() { return radioButtonEmptyPath; }
    public void setRadioButtonCheckedPath(String s) { radioButtonCheckedPath = s; }
    public String getRadioButtonCheckedPath() { return radioButtonCheckedPath; }
    /** Fills the labels not set yet with their plain names. */
    public void loadDefaults() {
        if (signatureLabel == null) signatureLabel = "Signature";
        if (initialsLabel == null) initialsLabel = "Initials";
        if (dateLabel == null) dateLabel = "Date";
        if (textLabel == null) textLabel = "Text";
        if (checkboxLabel == null) checkboxLabel = "Checkbox";
        if (fullNameLabel == null) fullNameLabel = "Full name";
        if (stampLabel == null) stampLabel = "Stamp";
    }
    public void setSignatureDir(String dir) { signatureDir = dir; }
    /** Where local signature images go: the signature dir, else the app's data dir. */
    public String getLocalPath() { return signatureDir != null ? signatureDir : core.AppContext.getDataDir(); }
    public void setSignaturePath(String path) { signaturePath = path; }
    public String getSignaturePath() { return signaturePath; }
    public void setInitialsPath(String path) { initialsPath = path; }
    public String getInitials() { return initialsPath; }

    // ---- the flow step whose variables the signed page shows (ddr.DdrUtil reads Analytics.session) ----
    public static final Analytics session = INSTANCE;
    private app.model2.WorkflowStep currentStep;

    public app.model2.WorkflowStep getCurrentStep() { return currentStep; }
    public void setCurrentStep(app.model2.WorkflowStep currentStep) { this.currentStep = currentStep; }
    public boolean getEnabled() { return enabled; }

    /** The element with that id on the page being signed (its binder is the page's), or null when no page is open. */
    public app.model2.BinderElement findElement(String elementId) {
        if (elementId == null || !(targetPage instanceof app.model2.BaseObject)) {
            return null;
        }
        app.model2.BinderElement element = new app.model2.BinderElement();
        element.setBinderId(((app.model2.BaseObject) targetPage).getBinderId());
        return element;
    }

    /** The annotation pen colours the page viewer offers (ARGB). */
    public static final int[] COLORS = {
            0xFF000000, 0xFFE53935, 0xFFFB8C00, 0xFF1E88E5, 0xFF43A047, 0xFF8E24AA, 0xFFFDD835, 0xFFFFFFFF
    };
}
