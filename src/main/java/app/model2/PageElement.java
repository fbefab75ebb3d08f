/*
 * Serializable holder for one element placed on a page: its ids, SVG tag, type, flag and a pending
 * Submission. The plain getters and setters do no checking.
 */
package app.model2;

import java.io.Serializable;

public class PageElement implements Serializable {
    private String clientUuid;
    private String elementId;
    private String pageId;
    private boolean flagged;
    private String svgTag;
    private int type;
    private Submission tempSignee;

    public String getClientUuid() {
        return clientUuid;
    }

    public String getElementId() {
        return elementId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getSvgTag() {
        return svgTag;
    }


    public Submission getTempSignee() {
        return tempSignee;
    }


    public int getType() {
        return type;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setSvgTag(String svgTag) {
        this.svgTag = svgTag;
    }


    public void setTempSignee(Submission tempSignee) {
        this.tempSignee = tempSignee;
    }


    public void setType(int type) {
        this.type = type;
    }

    /** The element's id as the server answers it (item_id): its element id. */
    public String getItemId() {
        return elementId;
    }

    /**
     * itemId and elementId share one field, so writing either one overwrites the other. The
     * readonly and flagged names below share a field in the same way.
     */
    public void setItemId(String itemId) {
        this.elementId = itemId;
    }

    /** The element is read-only: its flag. */
    public boolean isReadonly() {
        return flagged;
    }

    public void setReadonly(boolean readonly) {
        this.flagged = readonly;
    }

    /**
     * Lists the page id, element id, SVG tag, type, temporary signee and client UUID; the flagged
     * value is not included.
     */
    @Override
    public String toString() {
        return "PageElement{pageId='" + this.pageId + '\'' + ", element_id='" + this.elementId + '\'' + ", svg_tag='" + this.svgTag + '\'' + ", type=" + this.type + ", tempSignee=" + this.tempSignee + ", clientUuid='" + this.clientUuid + '\'' + '}';
    }
}
