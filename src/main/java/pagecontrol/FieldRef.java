package pagecontrol;

/**
 * A form field on a page (a field of an e-sign or form document) by its page and field ids.
 */
public class FieldRef {
    private final String pageId;
    private final String fieldId;

    public FieldRef(String pageId, String fieldId) {
        this.pageId = pageId;
        this.fieldId = fieldId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getFieldId() {
        return fieldId;
    }
}
