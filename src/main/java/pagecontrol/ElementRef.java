package pagecontrol;

/**
 * An element on a page (an annotation, a text box, a signature) by its page and element ids.
 */
public class ElementRef {
    private final String pageId;
    private final String elementId;

    public ElementRef(String pageId, String elementId) {
        this.pageId = pageId;
        this.elementId = elementId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getElementId() {
        return elementId;
    }
}
