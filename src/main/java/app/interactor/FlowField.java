/*
 * Holds one flow variable and reads the settings packed in its customData JSON text. Only the
 * value can change after construction; every other field is fixed by the constructor. The JSON is
 * parsed again on each call to getDefaultValue, isMasked and the curtain-text getters, with
 * nothing cached. Missing or unreadable customData reads as "" for the text getters and as false
 * for isMasked.
 */
package app.interactor;

import org.json.JSONObject;

/**
 * A flow's variable (data field): its name, label, type, source and value. customData is a JSON
 * object (isProtected, defaultValue and the curtain texts shown when the field is protected).
 */
public class FlowField {
    private final String name;
    private final String label;
    private final String type;
    private final String sourceName;
    /**
     * The only mutable field: getStringValue and getValue both read it, and setValue replaces it.
     */
    private String stringValue;
    private final boolean resolved;
    private final String customData;
    private final String referTo;
    private final boolean sourceDeleted;
    private final boolean mainFlowDdr;
    private final String parentSourceName;

    public FlowField(String name, String label, String type, String sourceName, String stringValue, boolean resolved,
                     String customData, String referTo) {
        // The short form fills in defaults: the source is not deleted, the field is not a
        // main-flow DDR, and the parent source name is the empty string.
        this(name, label, type, sourceName, stringValue, resolved, customData, referTo, false, false, "");
    }

    public FlowField(String name, String label, String type, String sourceName, String stringValue, boolean resolved,
                     String customData, String referTo, boolean sourceDeleted, boolean mainFlowDdr,
                     String parentSourceName) {
        this.name = name;
        this.label = label;
        this.type = type;
        this.sourceName = sourceName;
        this.stringValue = stringValue;
        this.resolved = resolved;
        this.customData = customData;
        this.referTo = referTo;
        this.sourceDeleted = sourceDeleted;
        this.mainFlowDdr = mainFlowDdr;
        this.parentSourceName = parentSourceName;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getStringValue() {
        return stringValue;
    }

    public String getValue() {
        return stringValue;
    }

    public void setValue(String value) {
        stringValue = value;
    }

    public boolean isResolved() {
        return resolved;
    }

    public String getCustomData() {
        return customData;
    }

    public String getReferTo() {
        return referTo;
    }

    public boolean isSourceDeleted() {
        return sourceDeleted;
    }

    public boolean isMainFlowDdr() {
        return mainFlowDdr;
    }

    /** The role an "AutomationRoleEmail" field stands for (its refer_to). */
    public String getRoleName() {
        return referTo;
    }

    public String getParentSourceName() {
        return parentSourceName;
    }

    /**
     * Falls back to the name when the label is null or empty, so a field with name "amount" and
     * label "" displays as "amount".
     */
    public String getDisplayName() {
        return label == null || label.isEmpty() ? name : label;
    }

    public String getDefaultValue() {
        return custom("defaultValue");
    }

    /**
     * False when customData is absent or fails to parse. A parsed object without "isProtected"
     * also gives false, since optBoolean defaults to false.
     */
    public boolean isMasked() {
        JSONObject json = customJson();
        return json != null && json.optBoolean("isProtected");
    }

    public String getCommonText() {
        return custom("commonText");
    }

    public String getCommonText2() {
        return custom("commonText2");
    }

    public String getCurtainBody() {
        return custom("curtainBody");
    }

    /**
     * Returns "" both when customData cannot be read and when the key is missing, because
     * optString defaults to "". Callers cannot tell those two cases apart.
     */
    private String custom(String key) {
        JSONObject json = customJson();
        return json == null ? "" : json.optString(key);
    }

    /**
     * Null stands for both an empty or null customData and text that is not a JSON object; the
     * parse exception is swallowed.
     */
    private JSONObject customJson() {
        if (customData == null || customData.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(customData);
        } catch (Exception e) {
            return null;
        }
    }
}
