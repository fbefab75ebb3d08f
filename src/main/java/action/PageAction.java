package action;

/**
 * An action the user picked on a page view (its menu or toolbar): the action id and the page it
 * applies to.
 */
public class PageAction {
    private final int actionId;
    private final String pageId;

    public PageAction(int actionId, String pageId) {
        this.actionId = actionId;
        this.pageId = pageId;
    }

    public int getActionId() {
        return actionId;
    }

    public String getPageId() {
        return pageId;
    }
}
